package jp.qualalia.spica.nextviewer

import api.ApiClient
import app.book.ViewInfoRepository
import app.data.remote.AuthApiClient
import app.data.remote.ClickCampaignPointRepository
import app.data.remote.DeviceTokenRepository
import app.data.remote.RecommendedItemsRepository
import app.data.remote.UnwatchedCountRepository
import app.data.repository.AnnounceRepository
import app.data.repository.DeviceRepository
import app.data.repository.DownloadTicketRepository
import app.data.repository.RecommendedItemRepository
import io.reactivex.Completable
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The calls the home, campaign and episode screens make through the app's data repositories. */
@RunWith(RobolectricTestRunner::class)
class RemoteDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server().reset()
        logIn()
    }

    /**
     * Only the first item the Observable emits counts; firstOrError makes the Single fail instead
     * if the Observable completes without emitting anything.
     */
    private fun <T : Any> await(observable: Observable<T>): T = await(observable.firstOrError())

    /**
     * A Completable carries no value, so it becomes a Single of Unit on completion, letting one
     * await serve every kind of call here.
     */
    private fun await(completable: Completable) = await(completable.toSingleDefault(Unit))

    @Test
    fun downloadTicketOfAFreeEpisodeNamesItsCacheFolder() {
        val ticket = await(DownloadTicketRepository(ViewInfoRepository(context)).requestTicket(xid(1001)))
        assertEquals("101+1001+3", ticket.checkId)
        assertEquals(xid(1001), ticket.nextId)
    }

    @Test
    fun unwatchedAnnouncementsAreCounted() {
        val count = await(AnnounceRepository(UnwatchedCountRepository(context), app.storage.UnWatchedCountRepository(context)).getUnwatchedCount())
        assertEquals(3, count)
    }

    @Test
    fun recommendationsAfterAnEpisodeArrive() {
        // This test alone sets up ApiClient's endpoint and initialises it before the call; the
        // other tests go through their repositories without it.
        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)
        val items = await(RecommendedItemRepository(RecommendedItemsRepository(context)).fetchRecommendedItems(xid(1001)))
        assertEquals(listOf("海辺の町"), items.map { it.content!!.title })
    }

    @Test
    fun couponCodeIsDeliveredToTheUser() {
        val answer = await(AuthApiClient(context).deliverCoupon("WELCOME10", "1"))
        assertEquals("OK", answer.resCode)
        assertEquals("WELCOME10", server().state.path("user_coupons").path("login-1001").path(0).path("code").asText())
    }

    @Test
    fun lotteryDrawAnswersTheLot() {
        assertEquals("lot-spring-1", await(AuthApiClient(context).drawLots("SPRING")).id)
    }

    @Test
    fun clickCampaignAddsItsPoints() {
        val user = server().userByToken("token-hanako")
        val before = user.path("point").asInt()
        try {
            val answer = await(ClickCampaignPointRepository(context).addPoint("CLICK50"))
            // The answer and the stored record must both grow by exactly 50: starting from 120,
            // both must read 170.
            assertEquals(before + 50, answer.totalPoint)
            assertEquals(before + 50, user.path("point").asInt())
        } finally {
            user.put("point", before)
        }
    }

    @Test
    fun deviceTokenIsSavedOnTheServer() {
        await(DeviceRepository(DeviceTokenRepository(context)).registerDeviceWithToken("login-1001", "fcm-token-1"))
        // last() takes the final element of the devices array, so the record checked is the newest
        // one rather than any earlier device.
        val device = server().state.path("devices").last()
        assertEquals("fcm-token-1", device.path("device_id").asText())
        assertEquals(context.packageName, device.path("app_id").asText())
    }
}
