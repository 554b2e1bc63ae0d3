/*
 * Fluent builder that appends TentacleInjectContext entries to one list in call order. Each add
 * method returns the builder so calls can be chained. build returns that same list, not a copy, so
 * entries added after build also appear in the list it returned.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for building up a list of {@link TentacleInjectContext}'s that make up an inject context.
 */
public class LayoutInjectContextBuilder {
    private List<TentacleInjectContext> tentacleInjectContexts = new ArrayList<>();

    private LayoutInjectContextBuilder() {
        // Do nothing. Private constructor
    }

    public static LayoutInjectContextBuilder newBuilder() {
        return new LayoutInjectContextBuilder();
    }

    public LayoutInjectContextBuilder addInject(String prefix, Object... params) {
        // The varargs are passed unchanged to the TentacleInjectContext constructor along with the
        // prefix.
        tentacleInjectContexts.add(new TentacleInjectContext(prefix, params));
        return this;
    }

    public LayoutInjectContextBuilder addInject(List<TentacleInjectContext> context) {
        // A null list is ignored, but null items inside a non-null list are appended as they are.
        if (context != null) {
            context.forEach(item -> tentacleInjectContexts.add(item));
        }
        return this;
    }

    public LayoutInjectContextBuilder addInject(TentacleInjectContext context) {
        // A null context is skipped rather than added.
        if (context != null) {
            tentacleInjectContexts.add(context);
        }
        return this;
    }

    public LayoutInjectContextBuilder keepStateFor(Object caller) {
        tentacleInjectContexts.add(new TentacleInjectContext(caller));
        return this;
    }

    public LayoutInjectContextBuilder keepStateForComponents(String... components) {
        tentacleInjectContexts.add(new TentacleInjectContext(components));
        return this;
    }

    public List<TentacleInjectContext> build() {
        return this.tentacleInjectContexts;
    }
}
