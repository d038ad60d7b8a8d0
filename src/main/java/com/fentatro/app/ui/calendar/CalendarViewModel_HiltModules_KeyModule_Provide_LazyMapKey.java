/*
 * Holds the class name that serves as the lazy map key for the calendar flag entry.
 */
package com.fentatro.app.ui.calendar;

public final class CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CalendarViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.calendar.CalendarViewModel";
}
