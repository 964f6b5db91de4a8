package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirorix.malus.plugin.config.ProxyScene
import com.mirorix.malus.plugin.config.Route

/**
 * The routes offered per scene, and the bind status of every route seen, by route name.
 */
class ProxyRouteViewModel : ViewModel() {
    private val routes = mutableMapOf<ProxyScene, MutableLiveData<List<Route>>>()
    private val routeStates = mutableMapOf<String, Route.BindStatus>()

    private fun routesOf(scene: ProxyScene): MutableLiveData<List<Route>> =
        routes.getOrPut(scene) { MutableLiveData() }

    fun getRoutes(scene: ProxyScene): LiveData<List<Route>> = routesOf(scene)

    fun updateRoutes(scene: ProxyScene, routes: List<Route>) {
        routes.forEach { routeStates[it.name] = it.bindStatus }
        routesOf(scene).value = routes
    }

    fun getRouteStates(): Map<String, Route.BindStatus> = routeStates.toMap()
}
