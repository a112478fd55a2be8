package com.tallevel.grdroid.infostats

/** Analytics of the personalised widgets; the lists only hold it for their adapters. */
class InfoStatsPersonalize
