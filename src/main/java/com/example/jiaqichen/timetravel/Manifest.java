/*
 * Holds one custom permission name as a string constant.
 */
package com.example.jiaqichen.timetravel;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.example.sampleuser.timetravel.permission.JPUSH_MESSAGE";
  }
}
