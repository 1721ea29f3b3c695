/*
 * Callbacks a host activity implements to receive the registration response and
 * confirmation-dialog taps.
 */
package app.registration

import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse

interface RegistrationApiListener {
    fun onRegistrationResult(response: ApiResult<RegistrationResponse>)
    fun onDialogConfirmed()
}
