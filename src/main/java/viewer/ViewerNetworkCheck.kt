package viewer

import android.content.Context
import app.deeplink.ViewerState
import app.story2.ConnectivityHelper

/**
 * Whether an episode that the viewer opened may be opened again from the resume bar: it was opened
 * for the account logged in here (the state's p17 is empty or names that account), as
 * ConnectivityHelper.isLaunchAllowed tells for a viewer link.
 */
object ViewerNetworkCheck {
    fun canOpenViewer(connectivity: ConnectivityHelper, ctx: Context, state: ViewerState): Boolean =
        state.gaUserInfo.isEmpty() || state.gaUserInfo == connectivity.getLoginId(ctx)
}
