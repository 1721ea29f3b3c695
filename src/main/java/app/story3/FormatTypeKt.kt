/*
 * Maps each FormatType to a StoryType: FV gives COMA and PV gives PAGE.
 */
package app.story3

import app.stories.StoryType
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

fun FormatType.toUnitType(): StoryType =
    when (this) {
        FormatType.FV -> StoryType.COMA
        FormatType.PV -> StoryType.PAGE
    }
