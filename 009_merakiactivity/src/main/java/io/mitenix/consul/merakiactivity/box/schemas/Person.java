/*
 * Wraps a single int, zero by default, behind a getter and a chaining setter both named person.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;

public class Person implements Serializable {
    private int person = 0;

    public int person() {
        return person;
    }

    public Person person(int person) {
        this.person = person;
        return this;
    }
}
