package routelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirorix.malus.plugin.config.Route
import com.mirorix.malus.tv.R

/**
 * Lists routes by title; the selected route's row is marked selected, and a row whose known bind
 * status is not OK is disabled.
 */
class ProxyRouteAdapter : RecyclerView.Adapter<ProxyRouteAdapter.RouteViewHolder>() {

    interface OnRouteClickListener {
        fun onRouteClick(route: Route)
    }

    private var selectedIndex = 0
    private var routes: List<Route> = emptyList()
    private var routeStates: Map<String, Route.BindStatus> = emptyMap()
    private var listener: OnRouteClickListener? = null

    inner class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val routeNameLabel: TextView = ViewCompat.requireViewById(itemView, R.id.routeNameLabel)

        init {
            itemView.isFocusable = true
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onRouteClick(routes[position])
                }
            }
        }

        fun bind(route: Route, selected: Boolean) {
            routeNameLabel.text = route.title
            itemView.isSelected = selected
            itemView.isEnabled = (routeStates[route.name] ?: Route.BindStatus.OK) == Route.BindStatus.OK
        }
    }

    fun setRoutes(selectedIndex: Int, routes: List<Route>, routeStates: Map<String, Route.BindStatus>) {
        this.selectedIndex = selectedIndex
        this.routes = routes
        this.routeStates = routeStates
        notifyDataSetChanged()
    }

    fun setOnRouteClickListener(listener: OnRouteClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_proxy_route, parent, false)
        return RouteViewHolder(view)
    }

    override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
        holder.bind(routes[position], position == selectedIndex)
    }

    override fun getItemCount(): Int = routes.size
}
