// A replacement for the app's backend: a small working server, in memory, on one localhost port
// (the chat WebSocket listens on a second, free port that each service's chat.url carries). It
// also stands in for the Google Directions API that services/ServiceMaps calls and for the Redsys
// card gateway that services/ServiceRedsys calls; the gateway is a billing service and refuses
// every payment unless a test sets gatewayPaid.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Start with Backend(port).start() (port 0 picks a free one; read it back from port) and end with
 * stop(). Services move on by themselves every stepMillis (0: only through advance()).
 */
class Backend(private val requestedPort: Int = 0, val stepMillis: Long = 15000) {
    private lateinit var http: HttpServer
    private var ticker: ScheduledExecutorService? = null
    lateinit var chat: ChatServer
    val port get() = http.address.port

    /** The Redsys stand-in answers unpaid; only tests set this to let payments through. */
    @Volatile
    var gatewayPaid = false

    /** The oldest app version the configuration admits (min_version_android). */
    @Volatile
    var minVersionAndroid = "3.0.0"

    val agrs = listOf(
        Agr("339", "04c9a123", "Taxi Centro", LatLng(40.4168, -3.7038), 25.0, 2.5, 1.1, 0.25, 2.0, 3.0,
            true, 1339, listOf("cash", "redsys", "prepaid")),
        Agr("340", "7b1e55d0", "Taxi Aeropuerto", LatLng(40.4722, -3.5609), 30.0, 4.0, 1.3, 0.3, 3.0, 5.0,
            false, 1340, listOf("redsys", "prepaid"), reasonRequired = false, ivr = true)
    )
    val taxis = listOf(
        Taxi("tx-101", "Luis Gómez", "1234 KLM", "Toyota Prius", "101", "600111101", "339",
            LatLng(40.4200, -3.7050), setOf("pet", "baby_seat"), setOf("en")),
        Taxi("tx-102", "Ana Ruiz", "5678 BCD", "Skoda Octavia", "102", "600111102", "339",
            LatLng(40.4100, -3.6950), setOf("wheelchair"), setOf("en", "fr")),
        Taxi("tx-201", "Marta Gil", "9012 FGH", "Ford Galaxy", "201", "600111201", "340",
            LatLng(40.4700, -3.5700), setOf("pet", "wheelchair"), setOf("en", "de"))
    )
    val customers = mutableListOf<Customer>()
    val tokens = mutableMapOf<String, Customer>()
    val services = mutableListOf<Svc>()
    val blobs = mutableMapOf<String, Pair<String, ByteArray>>()
    val payOps = mutableMapOf<String, PayOp>()
    private var nextId = 1000

    fun newId() = ++nextId

    init {
        val demo = Customer(newId(), "600000000", "demo@example.com", "demo1234", "Demo Customer")
        demo.active = true
        customers += demo
        welcome(demo)
        credit(demo, agrs[0], 20.0, "Welcome credit", 1)
        val earlier = Customer(newId(), "611111111", "earlier@example.com", "demo1234", "Earlier Customer")
        earlier.active = true
        earlier.renewPrivacy = true
        customers += earlier
    }

    fun start(): Backend {
        chat = ChatServer(this).also { it.startAndWait() }
        http = HttpServer.create(InetSocketAddress("localhost", requestedPort), 0)
        val routes = accountRoutes() + geoRoutes() + serviceRoutes() + paymentRoutes() + inboxRoutes() + chatRoutes() +
            Route("POST", "/admin/advance") { r ->
                Reply(200, serviceJson(advance(r.q("service") ?: "", r.q("status")?.toIntOrNull() ?: 0), r.base))
            } +
            Route("POST", "/admin/driver_message") { r ->
                chat.driverSays(service(r.q("service")), r.q("text") ?: "")
                Reply(200, mapOf("message" to "sent"))
            }
        http.createContext("/") { ex ->
            val reply = try {
                val path = ex.requestURI.rawPath
                val found = routes.firstNotNullOfOrNull { rt -> rt.match(ex.requestMethod, path)?.let { rt to it } }
                    ?: throw Fail(404, "Not found: ${ex.requestMethod} $path")
                val req = Req(ex, found.second)
                synchronized(this) { found.first.handle(req) }
            } catch (f: Fail) {
                Reply(f.code, if (f.errors != null) mapOf("error" to mapOf("title" to f.message, "errors" to f.errors))
                              else mapOf("error" to f.message))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, mapOf("error" to (e.message ?: e.toString())))
            }
            send(ex, reply)
        }
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        if (stepMillis > 0) ticker = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ synchronized(this) { tick() } }, 1, 1, TimeUnit.SECONDS) }
        return this
    }

    fun stop() {
        ticker?.shutdownNow()
        http.stop(0)
        chat.stop(1000)
    }

    // ---- look-ups shared by the routes ----

    fun customer(r: Req): Customer = r.token?.let { tokens[it] } ?: throw Fail(401, "Invalid or expired session")

    /** The app names an agrupation by its numeric id or by its permalink. */
    fun agr(idOrPermalink: String?): Agr = agrs.firstOrNull { it.id == idOrPermalink || it.permalink == idOrPermalink }
        ?: throw Fail(422, "Unknown agrupation")

    /** The code the server "sent by SMS" to a phone, for runs and tests that play the customer. */
    fun activationCode(phone: String) = byLogin(phone)?.code

    /** A missing agrupation parameter falls back to the App-Agrupation header the app always sends. */
    fun agrOf(r: Req, key: String) = agr(r.q(key) ?: r.header("App-Agrupation") ?: agrs[0].permalink)

    fun service(id: String?, c: Customer? = null): Svc =
        services.firstOrNull { it.id.toString() == id && (c == null || it.customer == c) } ?: throw Fail(404, "Service not found")

    fun issueToken(c: Customer): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = c }

    fun welcome(c: Customer) {
        c.inbox += Inbox(newId(), "Welcome", "<p>Welcome, ${c.name}. Book your taxi in a few taps.</p>", agrs[0].name, true)
    }

    fun credit(c: Customer, a: Agr, amount: Double, concept: String, metaType: Int) {
        c.balances[a.id] = Fmt.r2((c.balances[a.id] ?: 0.0) + amount)
        c.movements.getOrPut(a.id) { mutableListOf() }.add(0, Movement(newId(), Date(), amount, concept, metaType))
    }

    // ---- services: statuses by time and by advance() ----

    fun tick() {
        val now = System.currentTimeMillis()
        for (s in services.toList()) {
            if (s.status == 6) moveTaxi(s, s.from)
            if (s.status == 7) moveTaxi(s, s.to ?: s.from)
            if (s.status == 13 && s.scheduled!!.time <= now) setStatus(s, 1)
            else if (now - s.since >= stepMillis) when (s.status) {
                1 -> setStatus(s, 2)
                2 -> setStatus(s, 3)
                6 -> setStatus(s, 10)
                10, 11 -> setStatus(s, 7)
                7 -> setStatus(s, 8)
            }
        }
    }

    private fun moveTaxi(s: Svc, target: LatLng) {
        val t = s.taxi ?: return
        t.pos = t.pos.toward(target, 0.3)
        s.positions += "${t.pos.lat},${t.pos.lng}"
    }

    /** Takes a service to a status, as a run or test asks (HTTP: POST /admin/advance?service=&status=). */
    @Synchronized
    fun advance(serviceId: String, status: Int): Svc {
        val s = service(serviceId)
        setStatus(s, status)
        return s
    }

    /** The nearest free taxi of the agrupation that has the options and languages asked for. */
    private fun assign(s: Svc): Taxi? {
        val fits = taxis.filter {
            !it.busy && it.agrId == s.agr.id && it.pos.km(s.from) < 15 &&
                it.extras.containsAll(s.options) && it.languages.containsAll(s.languages)
        }
        val t = fits.firstOrNull { it.permalink == s.preferredTaxi } ?: fits.minByOrNull { it.pos.km(s.from) }
        t?.busy = true
        return t
    }

    fun setStatus(s: Svc, status: Int) {
        var to = status
        if (to in listOf(3, 6, 10, 11, 7, 8) && s.taxi == null) {
            s.taxi = assign(s)
            if (s.taxi == null) to = 9
        }
        val t = s.taxi
        when (to) {
            10, 11 -> t?.pos = s.from
            8 -> {
                t?.pos = s.to ?: s.from
                settleOnFinish(s)
            }
        }
        if (to in listOf(4, 8, 9)) t?.busy = false
        if (t != null && to in listOf(6, 7, 8, 10, 11)) s.positions += "${t.pos.lat},${t.pos.lng}"
        s.status = to
        s.since = System.currentTimeMillis()
        chat.statusChanged(s)
    }

    /** Cash is paid to the driver and a wallet is debited when it holds enough; cards wait for the app. */
    private fun settleOnFinish(s: Svc) {
        when (s.method?.className) {
            "cash" -> s.paid = true
            "prepaid" -> if ((s.customer.balances[s.agr.id] ?: 0.0) >= total(s)) {
                credit(s.customer, s.agr, -total(s), "Service ${s.id}", 2)
                s.paid = true
            }
        }
    }

    fun km(s: Svc) = s.to?.let { s.from.km(it) * 1.3 } ?: 0.0

    fun total(s: Svc) = Fmt.r2(fareAmount(s.agr, km(s), s.scheduled != null) + s.tip)

    companion object {
        fun minutes(km: Double) = maxOf(1, Math.ceil(km / 25.0 * 60).toInt())

        fun fareAmount(a: Agr, km: Double, scheduled: Boolean) =
            Fmt.r2(a.base + a.perKm * km + a.perMin * minutes(km) + if (scheduled) a.scheduledFee else 0.0)

        /** Runs the server on the port given as the first argument (default 8080) until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val b = Backend(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Backend listening on http://localhost:${b.port} (chat on ${b.chat.port})")
            Thread.currentThread().join()
        }
    }
}
