package unnamed

import android.app.Activity
import android.view.ViewGroup
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.BinddingData
import com.teltalor.sdk.loadAd.model.LoadAd

/**
 * One source's ad, as a network's adapter loads and shows it. AdLoadUtils2 fills in the source's
 * details before load; the adapter reports the load to its PositionAdCallback.
 */
abstract class AdPosition {

    /** The ad's price, from the network once it has loaded. */
    @JvmField
    var price: Int = 0

    @JvmField
    var loadAd: LoadAd? = null
    var adError: AdError? = null
    var bindingData: BinddingData? = null
    val isDeriveGuaDanCallBackInformation: Boolean = false
    var codeId: String? = null
    var priorityLevel: Int? = null
    var platformId: String? = null
    var adLoadNo: Int? = null
    var ext: PositionData.Ext? = null

    @JvmField
    protected var activity: Activity? = null
    @JvmField
    protected var container: ViewGroup? = null
    protected var listener: Listener? = null

    /** What an ad tells its host while it is shown. */
    interface Listener {
        fun onAdShow()
        fun onAdClick()
        fun onAdClose()
    }

    fun getPrice(): Double = price.toDouble()

    fun getLoadAd(): LoadAd? = loadAd

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setContainer(container: ViewGroup) {
        this.container = container
    }

    fun setAdListener(listener: Listener) {
        this.listener = listener
    }

    /** Loads the ad, then calls callback.onLoad or callback.onError once. */
    abstract fun load(callback: PositionAdCallback)

    abstract fun isReady(): Boolean

    /** Shows the ad in the container, on behalf of the activity. */
    abstract fun show()

    /** Tells the network the winning (first) and second prices of the bidding that this ad won. */
    open fun bindPrices(first: BinddingData, second: BinddingData) {}

    /** Tells the network that this ad won against the host's other bid. */
    open fun onBiddingSuccess(mine: BinddingData, other: BinddingData) {}

    /** Tells the network that this ad lost to the host's winning bid. */
    open fun onBiddingFail(data: BinddingData) {}
}
