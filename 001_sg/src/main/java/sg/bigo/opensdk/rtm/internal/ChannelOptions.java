/*
 * Carries per-channel send settings (priority, timeout, compression, encryption, reliability and
 * resend count) as an immutable value that is assembled through the nested mutable OptionsBuilder.
 * build() copies the builder's current fields into a new ChannelOptions, so later changes to the
 * builder never reach options that were already built.
 */
package sg.bigo.opensdk.rtm.internal;

/**
 * Channel common options
 */
public final class ChannelOptions {
    public final int priority;
    public final int timeoutMs;
    public final boolean compressed;
    public final boolean encrypted;
    public final boolean reliable;
    public final int resend;

    private ChannelOptions(int priority, int timeoutMs,
                           boolean compressed, boolean encrypted,
                           boolean reliable, int resend) {
        this.priority = priority;
        this.timeoutMs = timeoutMs;
        this.compressed = compressed;
        this.encrypted = encrypted;
        this.reliable = reliable;
        this.resend = resend;
    }

    /**
     * Mutable holder for the same options; its public fields can be changed at any time.
     */
    public final static class OptionsBuilder {
        public int priority;
        public int timeoutMs;
        public boolean compressed;
        public boolean encrypted;
        public boolean reliable;
        public int resend;

        /**
         * Only timeout and resend have chaining setters, so priority and the three flags must be
         * set through the public fields before build(). Any field left unset stays at 0 or false.
         */
        public OptionsBuilder timeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public OptionsBuilder resend(int resend) {
            this.resend = resend;
            return this;
        }

        public ChannelOptions build() {
            return new ChannelOptions(priority, timeoutMs, compressed, encrypted, reliable, resend);
        }
    }
}
