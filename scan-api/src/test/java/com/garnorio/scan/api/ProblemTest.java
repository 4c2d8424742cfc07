/*
 * Pins Problem.toString: only the first line of the stack is printed, followed by "...", and
 * fields that are null are left out.
 */
package com.garnorio.scan.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProblemTest {

    @Test
    void printsTheFirstStackLineAndLeavesOutAMissingStack() {
        assertEquals("Problem{exceptionType=IOException, stack=at a..., errorTime=1}",
                new Problem("IOException", null, null, "at a\n\tat b", 1).toString());
        assertEquals("Problem{exceptionType=IOException, errorTime=1}", new Problem("IOException", null, null, null, 1).toString());
    }
}
