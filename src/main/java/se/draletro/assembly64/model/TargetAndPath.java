/*
 * Immutable pair of a path and a target, built through Builder, with a flag set only when the
 * target was given through localTarget.
 */
package se.draletro.assembly64.model;

public class TargetAndPath {
    private String path;
    private String target;
    private boolean localTarget;

    private TargetAndPath(Builder builder) {
        path = builder.path;
        target = builder.target;
        localTarget = builder.localTarget;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPath() {
        return path;
    }

    public String getTarget() {
        return target;
    }

    public boolean isLocalTarget() {
        return localTarget;
    }



    public static final class Builder {
        private String path;
        private String target;
        private boolean localTarget;

        private Builder() {
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        /**
         * Sets the target and marks it local; calling target afterwards replaces the value but
         * leaves the flag true, while calling this after target replaces it and sets the flag.
         */
        public Builder localTarget(String target){
            this.target = target;
            this.localTarget = true;
            return this;
        }

        public TargetAndPath build() {
            return new TargetAndPath(this);
        }
    }
}
