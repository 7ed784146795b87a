/*
 * Decides whether a new lyric record may replace the stored one. Checks run in a fixed order and
 * the first that applies wins: no old record, then protection of a user-owned old record, then
 * confirmed-empty status, then source tier, then content hash.
 */
package io.github.gartarix.tingyu.playback;

/**
 * 歌词写入的单一策略。
 *
 * 写入是一个保守决策：只有"升级来源层级"或"同层级内容真正变化"
 * 才允许落库；其他情况一律保持现状。
 */
public final class UnifiedLyricPolicy {
    private UnifiedLyricPolicy() {}

    /** 新旧状态都按 "ok" 处理的简化入口。 */
    public static Decision decide(Boolean oldExists, String oldSource, String oldHash,
                                  boolean newExists, String newSource, String newHash) {
        // With both statuses 'ok' the confirmed-empty checks never fire, so only the user flag,
        // the tier and the hash decide.
        return decide("ok", oldExists, oldSource, oldHash, "ok", newExists, newSource, newHash);
    }

    /** 正向时间轴优先于已确认无歌词；无歌词不能抹掉已有时间轴。 */
    public static Decision decide(String oldStatus, Boolean oldExists, String oldSource, String oldHash,
                                  String newStatus, boolean newExists, String newSource, String newHash) {
        // A null oldExists means nothing is stored yet.
        if (oldExists == null) return new Decision(true, "first-record");
        // The exists flags are the user-owned flags that tierOf takes, so a user record is never
        // replaced by a non-user one.
        if (Boolean.TRUE.equals(oldExists) && !newExists) return new Decision(false, "user-choice-protected");
        // The status 'none' means the song was confirmed to have no lyrics.
        boolean oldConfirmedEmpty = "none".equals(oldStatus);
        boolean newConfirmedEmpty = "none".equals(newStatus);
        if (oldConfirmedEmpty && !newConfirmedEmpty) return new Decision(true, "positive-overrides-negative");
        if (!oldConfirmedEmpty && newConfirmedEmpty) return new Decision(false, "negative-cannot-erase-timeline");

        // Example: an old platform record (tier 1) and a new stage record (tier 2) give accept
        // with 'upgrade-tier-1-to-2'.
        int oldTier = tierOf(oldExists, oldSource);
        int newTier = tierOf(newExists, newSource);
        if (newTier > oldTier) return new Decision(true, "upgrade-tier-" + oldTier + "-to-" + newTier);
        if (newTier < oldTier) return new Decision(false, "downgrade-tier-" + newTier + "-below-" + oldTier);
        // Within the same tier, an equal non-null hash is rejected, and a null new hash always
        // counts as a refresh.
        if (newHash != null && newHash.equals(oldHash)) return new Decision(false, "identical-hash");
        return new Decision(true, "same-tier-refresh");
    }

    /** 层级：用户 = 3，舞台 = 2，平台 = 1，其余 = 0。用户手动选择永远最高。 */
    public static int tierOf(boolean userOwned, String source) {
        if (userOwned) return TIER_USER;
        if ("stage".equals(source)) return TIER_STAGE;
        if ("platform".equals(source)) return 1;
        return TIER_NATIVE;
    }

    public static final int TIER_NATIVE = 0;
    public static final int TIER_STAGE = 2;
    public static final int TIER_USER = 3;

    /** 写入决策：accept=是否允许写入；reason=人类可读原因。 */
    public static final class Decision {
        public final boolean accept;
        public final String reason;
        Decision(boolean accept, String reason) {
            this.accept = accept;
            this.reason = reason;
        }
        @Override public String toString() { return accept + "/" + reason; }
    }
}
