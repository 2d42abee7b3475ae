/*
 * Declares a Wrapper subclass adding no members to Wrapper.
 */
package com.ad.hardpromo;

import com.ad.wrapper.Wrapper;

public final class StartAdLauncher extends Wrapper {
}
