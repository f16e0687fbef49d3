/*
 * Turns the metadata "rewards" array into Reward objects and tracks which reward ids the user has
 * earned. Earned ids are a string set in the "Rewards" preferences file under "Available_" plus
 * this bundle's id, so each reward bundle keeps its own set. makeRewardAvailable reads that set,
 * adds one id and writes the whole set back, while isRewardAvailable only reads it.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import org.json.JSONObject

/**
 * The rewards, as written by RewardWriter. Which rewards the user has earned is kept in
 * SharedPreferences, per bundle.
 */
class RewardBundle(context: Context?, bundleId: String?, type: String?) : LanbeTroBundle(context, CONTAINER, bundleId, type) {

    companion object {
        val CONTAINER = "Rewards"
        val TYPE = "rewards"
        private const val PREFS = "Rewards"
    }

    var rewards: List<Reward> = listOf()

    override fun readMetadata(json: JSONObject) {
        super.readMetadata(json)

        val rewardsJson = json.optJSONArray("rewards")
        // A missing array gives the range 0 until 0, so the mapping body and its !! never run and
        // rewards becomes an empty list.
        rewards = (0 until (rewardsJson?.length() ?: 0)).map { i ->
            val rewardJson = rewardsJson!!.getJSONObject(i)
            Reward().apply {
                // getString throws when rewardId is missing, failing the whole read; the other
                // fields fall back to null or false.
                rewardId = rewardJson.getString("rewardId")
                name = rewardJson.optString("name", null)
                linkedTrailBundleId = rewardJson.optString("linkedTrailBundleId", null)
                image = rewardJson.optString("image", null)
                displayCode = rewardJson.optString("displayCode", null)
                description = rewardJson.optString("description", null)
                usageString = rewardJson.optString("usage", null)
                validFromString = rewardJson.optString("validFrom", null)
                validToString = rewardJson.optString("validTo", null)
                isCustomAwarder = rewardJson.optBoolean("customAwarder", false)
            }
        }
    }

    fun rewardForTrail(trail: TrailBundle): Reward? {
        // First match in metadata order, or null when no reward links to this trail.
        return rewards.firstOrNull { it.linkedTrailBundleId == trail.bundleId }
    }

    fun makeRewardAvailable(rewardId: String) {
        // The set from getStringSet must not be changed in place, so a mutable copy is made: a
        // stored {"a"} plus "b" is written back as {"a", "b"}, and adding an id already present
        // leaves the set as it was.
        val available = availableRewardIds().toMutableSet()
        available.add(rewardId)
        preferences().edit().putStringSet(prefKey(), available).apply()
    }

    fun isRewardAvailable(rewardId: String): Boolean {
        return availableRewardIds().contains(rewardId)
    }

    /**
     * The elvis covers a null result, so callers always get a set.
     */
    private fun availableRewardIds(): Set<String> = preferences().getStringSet(prefKey(), setOf()) ?: setOf()

    /**
     * For example a bundle id of "r1" gives the key "Available_r1".
     */
    private fun prefKey() = "Available_$bundleId"

    private fun preferences() = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
