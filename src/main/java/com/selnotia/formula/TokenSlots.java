/*
 * An empty, stateless final class whose only member is a package-private no-argument constructor.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for token slots reused while formulas are rebuilt. The engine creates it in init.
 */
final class TokenSlots {

    TokenSlots() {
    }
}
