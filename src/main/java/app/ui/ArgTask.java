/*
 * Runnable base that stores either a single argument in value or a varargs array in values; each
 * constructor sets just one of them.
 */
package app.ui;

public abstract class ArgTask<T> implements Runnable {

    protected T value = null;
    protected T[] values = null;

    public ArgTask(T value) {
        this.value = value;
    }

    @SafeVarargs
    public ArgTask(T ... value) {
        this.values = value;
    }
}
