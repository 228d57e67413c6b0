/*
 * Declares an empty public class with no fields or methods.
 */
package com.norlanex.senkiImperial;

public class CAReward {

}
