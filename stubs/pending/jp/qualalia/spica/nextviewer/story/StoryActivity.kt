/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package jp.qualalia.spica.nextviewer.story

import androidx.appcompat.app.AppCompatActivity

/** Opens or buys one episode (extras story_key_book, story_key_story, story_key_sample, story_key_mode). */
class StoryActivity : AppCompatActivity()
