package uk.co.lanbetro.core.modules.updater

// Marks a Date property for DateConverter
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class KlaxonDate
