/*
 * Callback for fragments that receive the parsed free-groups reply.
 */
package calvevan

import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.FreeGroupsResponse

interface FreeGroupsListener {
    fun onFreeGroupsLoaded(result: ApiResult<FreeGroupsResponse?>)
}
