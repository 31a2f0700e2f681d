/*
 * Declares a main entry point that does nothing when run.
 */
package org.gardavan.brackets.elasticsearch;

public class TestEs {

    public static void main(String[] args) {
    }
}
