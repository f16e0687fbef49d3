package uk.co.lanbetro.core.modules.home

/**
 * A titled row of home-screen items.
 */
class HomeScreenGroup(val title: String, val items: Array<HomeScreenItem>)
