/*
 * Static fields shared by all dashboard screens for the life of the process; DashboardActivity
 * reads scrollPosition when it is created.
 */
package com.ixlerel.dev33120.app971323;

/** The dashboard's state across its screens. */
public class DashboardState {

    public static boolean shareEnabled;
    public static int scrollPosition;
}
