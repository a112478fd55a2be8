package com.tallevel.noticiasplay.playlists

/**
 * Sealed class to define application routes and handle navigation arguments.
 *
 * @property route The URL-style string used by the NavHost to identify the destination.
 */
sealed class Screen(val route: String) {

    /**
     * Home screen destination.
     */
    data object Home : Screen("Home")

    /**
     * Section screen destination.
     * Accepts a [sectionTitle] as a path argument.
     */
    data object Section : Screen("Section/{sectionTitle}") {

        /**
         * Utility function to generate the navigation string with the provided title.
         *
         * @param sectionTitle The name of the section to display.
         * @return The complete route string (e.g., "section/Politica").
         */
        fun createRoute(sectionTitle: String) = "section/$sectionTitle"
    }
}
