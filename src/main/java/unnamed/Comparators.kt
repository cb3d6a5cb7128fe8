package unnamed

import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.loadAd.model.AdInfoData

/** Orders bidding results by their weighted price, highest first. */
open class BiddingSortComparator : Comparator<Pair<AdInfoData, Int>> {
    override fun compare(a: Pair<AdInfoData, Int>, b: Pair<AdInfoData, Int>) = b.second.compareTo(a.second)
}

class TargetBiddingComparator : BiddingSortComparator()

/** Orders target sources by their targetPrice, highest first. */
open class TargetPositionComparator : Comparator<PositionData.PositionsData> {
    override fun compare(a: PositionData.PositionsData, b: PositionData.PositionsData) = b.targetPrice.compareTo(a.targetPrice)
}

class TargetListComparator : TargetPositionComparator()
