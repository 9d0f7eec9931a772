/*
 * Lists ten periods relative to today, from yesterday to next month.
 */
package com.selnotia.enums;

/** The periods a "time period" conditional format tests dates against, relative to today. */
public enum DateRange {
    Yesterday,
    Today,
    Tomorrow,
    Last7Days,
    LastWeek,
    ThisWeek,
    NextWeek,
    LastMonth,
    ThisMonth,
    NextMonth
}
