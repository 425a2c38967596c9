package com.google.firebase.analytics.a;

/**
 * The analytics connector that b_2 implements and hands out.
 */
public interface a_2 {
}
