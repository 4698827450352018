/*
 * Declares an empty public class that holds no state or behavior.
 */
package com.syvitra.fkdt.qq;

public class QqPay {}
