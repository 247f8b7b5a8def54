package com.google.ads;

/**
 * Stand-in for a request to the ad service (see AdView).
 */
public class AdRequest {
}
