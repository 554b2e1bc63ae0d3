/*
 * Bundles a prefix and parameters with options saying which state to keep or reset: a caller
 * object, named components, everything, or components to reset. The keep-caller and
 * keep-components constructors also set a fixed prefix with empty params, while the boolean
 * constructor leaves prefix and params null. The builder can set any combination, including
 * resetStateFor, which no constructor sets.
 */
package se.draletro.assembly64.model;

public class TentacleInjectContext {

    private String prefix;
    private Object[] params;
    private Object callerToKeepStateFor;
    private String[] componentsToKeepStateFor;
    private boolean keepStateForAll;
    private String[] resetStateFor;

    public TentacleInjectContext(String prefix, Object[] params) {
        this.prefix = prefix;
        this.params = params;
    }

    public TentacleInjectContext(Object callerToKeepStateFor){
        this("keepStateForCaller", new Object[]{});
        this.callerToKeepStateFor = callerToKeepStateFor;
    }

    /**
     * A single String argument does not reach this constructor: Java picks the non-varargs Object
     * overload first, so it becomes callerToKeepStateFor; use the builder's keepStateFor for one
     * component. Zero arguments still give an empty, non-null array.
     */
    public TentacleInjectContext(String... componentsToKeepStateFor){
        this("componentsToKeepStateFor", new Object[]{});
        this.componentsToKeepStateFor = componentsToKeepStateFor;
    }

    /**
     * Leaves prefix and params null, unlike the other public constructors.
     */
    public TentacleInjectContext(boolean keepStateForAll){
        this.keepStateForAll = keepStateForAll;
    }

    /**
     * Unset builder fields arrive as null or false.
     */
    private TentacleInjectContext(Builder builder) {
        setPrefix(builder.prefix);
        setParams(builder.params);
        callerToKeepStateFor = builder.callerToKeepStateFor;
        componentsToKeepStateFor = builder.componentsToKeepStateFor;
        keepStateForAll = builder.keepStateForAll;
        resetStateFor = builder.resetStateFor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isKeepStateForAll() {
        return keepStateForAll;
    }

    public String[] getResetStateFor() {
        return resetStateFor;
    }

    /**
     * Tests presence only, so an empty array still counts as true.
     */
    public boolean isComponentsToKeepStateFor(){
        return componentsToKeepStateFor != null;
    }

    public String[] getComponentsToKeepStateFor() {
        return componentsToKeepStateFor;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public boolean isKeepStateForCaller(){
        return callerToKeepStateFor !=null;
    }

    public Object getCallerToKeepStateFor() {
        return callerToKeepStateFor;
    }

    public static final class Builder {
        private String prefix;
        private Object[] params;
        private Object callerToKeepStateFor;
        private String[] componentsToKeepStateFor;
        private boolean keepStateForAll;
        private String[] resetStateFor;

        private Builder() {
        }

        public Builder prefix(String val) {
            prefix = val;
            return this;
        }

        public Builder params(Object[] val) {
            params = val;
            return this;
        }

        public Builder callerToKeepStateFor(Object val) {
            callerToKeepStateFor = val;
            return this;
        }

        public Builder componentsToKeepStateFor(String[] val) {
            componentsToKeepStateFor = val;
            return this;
        }

        /**
         * Replaces any array set earlier by componentsToKeepStateFor, and vice versa.
         */
        public Builder keepStateFor(String val){
            componentsToKeepStateFor = new String[]{val};
            return this;
        }

        public Builder keepStateForAll(boolean val) {
            keepStateForAll = val;
            return this;
        }

        public Builder resetStateFor(String... val) {
            resetStateFor = val;
            return this;
        }

        public TentacleInjectContext build() {
            return new TentacleInjectContext(this);
        }
    }
}
