package com.mirorix.malus.tv.applist

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.proxymode.applist.AppFilterFragment

/**
 * Hosts the app filter list on its own, opened from the home screen.
 */
class AppListActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        // A restored activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                replace(R.id.appListContainer, AppFilterFragment())
            }
        }
    }
}
