/*
 * Maps PAGE to FormatType.PV and COMA to FormatType.FV with an exhaustive when.
 */
package app.stories

import jp.qualalia.spica.nextviewer.data.local.story.FormatType

fun StoryType.toFormatType() =
    when (this) {
        StoryType.PAGE -> FormatType.PV
        StoryType.COMA -> FormatType.FV
    }
