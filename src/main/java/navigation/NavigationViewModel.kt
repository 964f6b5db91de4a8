package navigation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The page the main screen shows; a page equal to the current one is not emitted again.
 */
class NavigationViewModel : ViewModel() {
    private val mutableCurrentPage = MutableLiveData<Page?>(null)

    val currentPage: LiveData<Page?> get() = mutableCurrentPage

    fun navigateTo(page: Page) {
        if (mutableCurrentPage.value != page) {
            mutableCurrentPage.value = page
        }
    }
}
