/*
 * Holds the read-only list of AppTour entries shown together.
 */
package com.tallevel.noticiasplay.objects

class AppsTour(val appsTour: List<AppTour>)
