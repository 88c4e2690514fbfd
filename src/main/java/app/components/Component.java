/*
 * Describes a service for a container. The builder collects the type, the dependencies and the
 * factory, and build() hands them to a Component. That component's factory later receives a
 * ComponentContainer to fetch the dependencies it declared.
 */
package app.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes how to build one service: its type, what it depends on, and the factory that makes it.
 */
public final class Component<T> {
    final Class<T> type;
    final List<Dependency> dependencies;
    final Factory<T> factory;

    private Component(Class<T> type, List<Dependency> dependencies, Factory<T> factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public interface Factory<T> {
        /**
         * Called with the container so the factory can look up the instances its dependencies
         * name.
         */
        T create(ComponentContainer container);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<Dependency> dependencies = new ArrayList<>();
        private Factory<T> factory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            // The builder's own list is passed rather than a copy, and an unset factory stays
            // null.
            return new Component<>(type, dependencies, factory);
        }
    }
}
