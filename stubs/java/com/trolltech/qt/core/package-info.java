/**
 * Stand-in for Qt Jambi 4's core package, which no registry serves: only the members the project
 * calls, doing real file work.
 */
package com.trolltech.qt.core;
