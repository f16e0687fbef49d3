/*
 * Groups question-and-answer pairs, q and a, under one subject heading.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusFaqs(val subject: String, val faqs: List<MagnusFaq>)

class MagnusFaq(val q: String, val a: String)
