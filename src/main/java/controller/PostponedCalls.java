/*
 * Holds PostponedSms, a nested class that has no members.
 */
package controller;

/**
 * Calls and messages that wait for the user to log on.
 */
public class PostponedCalls {

    public static class PostponedSms {
    }
}
