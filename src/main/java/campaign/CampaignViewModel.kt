package campaign

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirorix.malus.tv.misc.Campaign

/**
 * The campaign of the last fetched remote config; null until one arrives.
 */
class CampaignViewModel : ViewModel() {
    private val mutableCampaign = MutableLiveData<Campaign?>(null)

    val campaign: LiveData<Campaign?> get() = mutableCampaign

    fun setCampaign(campaign: Campaign) {
        mutableCampaign.value = campaign
    }
}
