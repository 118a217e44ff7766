/*
 * Applies campaign changes for coalitions stored in StrategicData and reports each outcome as a
 * Change. Every mutation first refuses when the schema is not writable, then finds the arc,
 * rejects RESOLVED arcs, delegates the transition to CampaignArc and saves the result with
 * putCampaign.
 */
package net.belnenor.strategic;

import java.util.Optional;
import java.util.UUID;

/** Authoritative campaign mutations with coalition and schema preflight. */
public final class CampaignService {
    public enum Result {
        SUCCESS,
        NOT_FOUND,
        NOT_ELIGIBLE,
        ALREADY_RESOLVED,
        INVALID_ENDING,
        SCHEMA_TOO_NEW
    }

    /**
     * campaign is empty only for SCHEMA_TOO_NEW and NOT_FOUND. changed is true when a different
     * arc was stored.
     */
    public record Change(
            Result result,
            Optional<CampaignArc> campaign,
            boolean changed
    ) {
    }

    private CampaignService() {}

    /**
     * Returns the stored arc, or else a fresh HUNT arc started at now, which is handed back even
     * when it is not saved.
     */
    public static CampaignArc ensure(StrategicData data, UUID coalitionId, long now) {
        CampaignArc existing = data.campaign(coalitionId).orElse(null);
        if (existing != null) return existing;
        CampaignArc created = CampaignArc.begin(coalitionId, now);
        // Only persist an arc for a real coalition. Querying an absent ID must not allocate state.
        if (data.coalition(coalitionId).isPresent()) data.putCampaign(created);
        return created;
    }

    /**
     * Unlike advance and chooseEnding, this requires the coalition itself and creates the arc on
     * first use. The arc is saved even when unchanged, and changed is false only when record
     * produced an equal arc, such as setting an already-true flag at the tick already held in
     * updatedAt.
     */
    public static Change record(StrategicData data, UUID coalitionId,
            CampaignArc.Milestone milestone, int amount, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        if (data.coalition(coalitionId).isEmpty()) return change(Result.NOT_FOUND, null, false);

        CampaignArc campaign = ensure(data, coalitionId, now);
        if (campaign.stage() == CampaignArc.Stage.RESOLVED) {
            return change(Result.ALREADY_RESOLVED, campaign, false);
        }
        CampaignArc updated = campaign.record(milestone, amount, now);
        data.putCampaign(updated);
        return change(Result.SUCCESS, updated, !updated.equals(campaign));
    }

    /**
     * Needs an existing arc. CampaignArc.advance hands back the same arc when the thresholds are
     * unmet or the stage is RECKONING, and that is reported as NOT_ELIGIBLE.
     */
    public static Change advance(StrategicData data, UUID coalitionId, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        CampaignArc campaign = data.campaign(coalitionId).orElse(null);
        if (campaign == null) return change(Result.NOT_FOUND, null, false);
        if (campaign.stage() == CampaignArc.Stage.RESOLVED) {
            return change(Result.ALREADY_RESOLVED, campaign, false);
        }

        CampaignArc updated = campaign.advance(now);
        if (updated.equals(campaign)) return change(Result.NOT_ELIGIBLE, campaign, false);
        data.putCampaign(updated);
        return change(Result.SUCCESS, updated, true);
    }

    public static Change chooseEnding(StrategicData data, UUID coalitionId,
            CampaignArc.Ending ending, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        CampaignArc campaign = data.campaign(coalitionId).orElse(null);
        if (campaign == null) return change(Result.NOT_FOUND, null, false);
        if (campaign.stage() == CampaignArc.Stage.RESOLVED) {
            return change(Result.ALREADY_RESOLVED, campaign, false);
        }
        // Checked before resolve, so a missing or NONE ending reports INVALID_ENDING rather than
        // NOT_ELIGIBLE.
        if (ending == null || ending == CampaignArc.Ending.NONE) {
            return change(Result.INVALID_ENDING, campaign, false);
        }

        CampaignArc updated = campaign.resolve(ending, now);
        if (updated.equals(campaign)) return change(Result.NOT_ELIGIBLE, campaign, false);
        data.putCampaign(updated);
        return change(Result.SUCCESS, updated, true);
    }

    private static Change change(Result result, CampaignArc campaign, boolean changed) {
        return new Change(result, Optional.ofNullable(campaign), changed);
    }
}
