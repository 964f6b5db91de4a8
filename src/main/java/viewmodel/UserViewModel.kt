package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.session.AccountManager
import com.mirorix.malus.plugin.authorization.User

/**
 * The signed-in user; starts from the stored user and keeps the store in step with every update.
 */
class UserViewModel : ViewModel() {
    private val mutableUser = MutableLiveData<User>().apply {
        val accountManager = AccountManager.getInstance()
        if (accountManager.hasUser()) value = accountManager.requireUser()
    }

    val user: LiveData<User> get() = mutableUser

    fun setUser(user: User) {
        AccountManager.getInstance().setUser(user)
        mutableUser.value = user
    }
}
