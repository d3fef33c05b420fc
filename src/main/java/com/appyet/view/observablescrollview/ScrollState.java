package com.appyet.view.observablescrollview;

/** Which way the content was moved: UP when the finger pushed it up, to read on. */
public enum ScrollState { STOP, UP, DOWN }
