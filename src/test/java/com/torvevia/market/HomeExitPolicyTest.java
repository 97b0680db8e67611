/*
 * Checks the 2000 ms exit window of HomeExitPolicy and that reset drops an armed press.
 */
package com.torvevia.market;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomeExitPolicyTest {
    @Test
    public void aSecondBackExitsOnlyWithinTheWindow() {
        HomeExitPolicy policy = new HomeExitPolicy();
        assertFalse(policy.backAtHome(1000));
        // A gap of 4000 ms only re-arms; the next press, 500 ms later, exits; and a press at 5600
        // arms again because the exit disarmed the policy.
        assertFalse(policy.backAtHome(5000));
        assertTrue(policy.backAtHome(5500));
        assertFalse(policy.backAtHome(5600));
    }

    @Test
    public void resetForgetsTheFirstBack() {
        HomeExitPolicy policy = new HomeExitPolicy();
        policy.backAtHome(1000);
        policy.reset();
        assertFalse(policy.backAtHome(1200));
    }
}
