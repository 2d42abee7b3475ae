package com.ad.wrapper;

/**
 * Stand-in for the ad wrapper's marker of a cross-promotion source (the host's type, not this
 * project's).
 */
public interface CacheCrossPromoInterface {
}
