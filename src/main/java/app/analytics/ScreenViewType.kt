/*
 * Lists the screen names that ScreenViewLogger reports. Each subtype fixes the screen_name string
 * sent with screen_view. Most subtypes are singleton objects with a constant name;
 * BookshelfDetailScreen is a class, because its name depends on a book id.
 */
package app.analytics

sealed class ScreenViewType(val screenName: String) {
  object TutorialScreen: ScreenViewType("app_sv_tutorial")
  object LoginScreen: ScreenViewType("app_sv_login")
  object AboutMkScreen: ScreenViewType("app_sv_about_mk")
  object AboutThisAppScreen: ScreenViewType("app_sv_about_this_app")
  object SettingScreen: ScreenViewType("app_sv_setting")
  object PrivacyPolicyScreen: ScreenViewType("app_sv_privacy_policy")
  object CreditsScreen: ScreenViewType("app_sv_credits")
  object QuestionAndAnswerScreen: ScreenViewType("app_sv_question_and_answer")
  object BookshelfScreen: ScreenViewType("app_sv_bookshelf")
  object BookshelfDustboxOpenScreen: ScreenViewType("app_sv_bookshelf_dustbox_open")
  /**
   * The book id is appended to the name, so each book reports a separate screen name: for example,
   * bookId 42 gives "app_sv_bookshelf_detail_42".
   */
  class BookshelfDetailScreen(bookId: Int): ScreenViewType("app_sv_bookshelf_detail_$bookId")
  object FreeChapterScreen: ScreenViewType("app_sv_free_chapter")
  object BonusScreen: ScreenViewType("app_sv_bonus")
  object AnnounceScreen: ScreenViewType("app_sv_announce")
  object AnnounceProfitScreen: ScreenViewType("app_sv_announce_profit")
  object AnnounceAnnounceScreen: ScreenViewType("app_sv_announce_announce")
  object SearchScreen: ScreenViewType("app_sv_search")

  /**
   * Screens in this group share the app_sv_viewer_ prefix, which keeps them apart from the
   * similarly named top-level screens.
   */
  object ViewerHelpScreen: ScreenViewType("app_sv_viewer_help")
  object ViewerSettingScreen: ScreenViewType("app_sv_viewer_setting")
  object ViewerAboutThisAppScreen: ScreenViewType("app_sv_viewer_about_this_app")
  object ViewerNextChapterScreen: ScreenViewType("app_sv_viewer_next_chapter")
  object ViewerContinueToEnjoyScreen: ScreenViewType("app_sv_viewer_continue_to_enjoy")
}
