package app.request

import android.app.Activity
import java.io.Serializable

/** Adds the app's own items to the viewer's menu (intent extra "param_custom_menu_listener"). */
interface CustomMenuListener : Serializable {
    class CustomMenuItem(val id: Int, val title: String, val icon: Int) : Serializable

    fun getMenuItems(activity: Activity): List<CustomMenuItem>

    fun onMenuItemSelected(activity: Activity, id: Int)
}
