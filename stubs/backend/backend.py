#!/usr/bin/env python3
"""Stand-in for the app's own servers, which cannot be had here:
the Google Cloud Endpoints v1 backend under /_ah/api/ (accountendpoint, offerendpoint,
participationmapendpoint, paymentApi, myemailendpoint, ticketendpoint), the messaging server
that takes POST /send, and the Google user-info service that sign-in asks for the account's
name and picture. A test's own call may approve payments, or make the next requests under a
path fail; the app never can.

Usage: python3 stubs/backend/backend.py <port> [seed.json]   (listens on 127.0.0.1 only;
all data lives in memory).
"""
import base64
import gzip
import hashlib
import json
import math
import struct
import sys
import threading
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

# Every Long field of the app's models is marked @JsonString: it travels as a JSON string.
LONG_FIELDS = {"id", "creator", "date", "ebayItemId", "parentChannel", "dateCreation",
               "dateLastUpdated", "channel", "dateLastUpdate", "dateLeftReview", "datePlacedBid",
               "imageTicket", "participation", "account", "offer", "pool", "ticket",
               "customerId", "payeeId"}
# Participation fields that GET account?offerId=... merges into each participant's profile.
PARTICIPATION_FIELDS = ("dollarValue", "paidAmount", "selected", "sendSms", "review", "rating",
                        "dateLeftReview")
# Fields that only describe one participation; a profile posted back from such a list keeps none.
PARTICIPATION_ONLY = ("participation", "datePlacedBid", "dollarValue", "paidAmount", "selected",
                      "review", "dateLeftReview")
BATCH_SIZE = 25
EARTH_RADIUS_MILES = 3958.8

lock = threading.Lock()
accounts = {}        # id -> UserProfile
offers = {}          # id -> Offer
participations = {}  # id -> ParticipationMap
tickets = {}         # id -> Ticket (with its "offer")
emails = []          # EmailMessage, in arrival order
messages = []        # /send form fields, in arrival order
payments = {"approve": False}
failures = {}        # (method, path prefix) -> how many more such requests answer 503 (a test's own call)
counters = {"id": 1000, "offer": 5629499534213120}  # offer ids have 16 digits


class BadRequest(Exception):
    pass


def failing(method, path):
    """True, and one less to come, while a count that a test set for this method and path lasts."""
    for (verb, prefix), count in failures.items():
        if count > 0 and verb == method and path.startswith(prefix):
            failures[(verb, prefix)] = count - 1
            return True
    return False


def timestamp():
    """Local time packed as yyyyMMddHHmmss, like ServoUtils.currentTimestamp."""
    return int(datetime.now().strftime("%Y%m%d%H%M%S"))


def new_id(counter="id"):
    counters[counter] += 1
    return counters[counter]


def make_key(kind, entity_id):
    return {"kind": kind, "id": entity_id, "complete": True}


def key_id(entity):
    key = entity.get("key")
    return key.get("id") if isinstance(key, dict) else None


def from_wire(value, name=None):
    """Turns the JSON strings of Long fields into ints, in nested objects and lists too."""
    if isinstance(value, dict):
        return {k: from_wire(v, k) for k, v in value.items()}
    if isinstance(value, list):
        return [from_wire(v, name) for v in value]
    if name in LONG_FIELDS and isinstance(value, (str, int)) and not isinstance(value, bool):
        try:
            return int(value)
        except ValueError:
            raise BadRequest("%s is not a number: %r" % (name, value))
    return value


def to_wire(value, name=None):
    """Writes Long fields as JSON strings; Float and Integer fields stay numbers."""
    if isinstance(value, dict):
        return {k: to_wire(v, k) for k, v in value.items() if v is not None}
    if isinstance(value, list):
        return [to_wire(v, name) for v in value]
    if name in LONG_FIELDS and type(value) is int:
        return str(value)
    return value


def merge(stored, incoming):
    """Copies the non-null fields of incoming (but not its key) onto stored."""
    for name, value in incoming.items():
        if value is not None and name != "key":
            stored[name] = value
    return stored


def page(items, query):
    """One page of items for the cursor (an offset) and limit query parameters."""
    try:
        start = int(query.get("cursor") or 0)
        limit = int(query.get("limit") or 0) or len(items)
    except ValueError:
        raise BadRequest("bad cursor or limit")
    result = {"items": items[start:start + limit]}
    if start + limit < len(items):
        result["nextPageToken"] = str(start + limit)
    return result


def miles_between(lat1, lon1, lat2, lon2):
    phi1, phi2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((phi2 - phi1) / 2) ** 2
         + math.cos(phi1) * math.cos(phi2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * EARTH_RADIUS_MILES * math.asin(min(1.0, math.sqrt(a)))


def id_list(text):
    """The ids in a ",id,id" list (wishlist, subscribedPeople); ",-id" entries are left out."""
    ids = set()
    for part in (text or "").split(","):
        if part.strip().isdigit():
            ids.add(int(part))
    return ids


# ---- accounts ----

def find_account_by_name(name):
    for account in accounts.values():
        if (account.get("name") or "").lower() == (name or "").lower():
            return account
    return None


def upsert_account(profile):
    wanted = key_id(profile)
    account = accounts.get(wanted) if wanted else None
    if account is None and profile.get("name"):
        account = find_account_by_name(profile["name"])
    if account is None:
        account_id = wanted or new_id()
        account = {"key": make_key("Account", account_id), "date": timestamp(),
                   "numRatings": 0, "cumRatings": 0.0}
        accounts[account_id] = account
    merge(account, profile)
    for name in PARTICIPATION_ONLY:
        account.pop(name, None)
    account["dateLastUpdate"] = timestamp()
    return account


def offer_participants(query):
    """The offer's creator first, then each participant, with participation fields merged in."""
    offer_id, pool_id = query.get("offerId"), query.get("poolId")
    try:
        offer_id = int(offer_id) if offer_id else None
        pool_id = int(pool_id) if pool_id else None
    except ValueError:
        raise BadRequest("bad offerId or poolId")
    if offer_id is None and pool_id is None:
        return list(accounts.values())
    maps = [p for p in participations.values()
            if (offer_id is None or p.get("offer") == offer_id)
            and (pool_id is None or p.get("pool") == pool_id)]
    maps.sort(key=lambda p: p.get("date") or 0)
    creator = offers.get(offer_id, {}).get("creator") if offer_id else None
    order = ([creator] if creator in accounts else []) + [p["account"] for p in maps]
    result = []
    for account_id in dict.fromkeys(order):
        if account_id not in accounts:
            continue
        profile = dict(accounts[account_id])
        profile.update({"selected": False, "cancelled": False, "dollarValue": 0.0, "paidAmount": 0.0})
        profile.setdefault("sendSms", False)
        profile.setdefault("numRatings", 0)
        profile.setdefault("cumRatings", 0.0)
        profile.setdefault("latitude", 0.0)
        profile.setdefault("longitude", 0.0)
        for participation in maps:
            if participation["account"] == account_id:
                profile["participation"] = key_id(participation)
                profile["datePlacedBid"] = participation.get("date")
                for name in PARTICIPATION_FIELDS:
                    if participation.get(name) is not None:
                        profile[name] = participation[name]
        result.append(profile)
    return result


# ---- offers ----

def insert_offer(offer):
    now = timestamp()
    offer_id = new_id("offer")
    stored = merge({"category": 0, "creator": 0, "latitude": 0.0, "longitude": 0.0,
                    "numBids": 0, "numViews": 0}, offer)
    stored.pop("pleaseRenew", None)
    stored.update({"key": make_key("Offer", offer_id), "date": now, "dateCreation": now,
                   "dateLastUpdated": now})
    creator = accounts.get(stored["creator"])
    if creator:
        stored.setdefault("creatorName", creator.get("creatorName"))
        stored.setdefault("creatorEmail", creator.get("name"))
    offers[offer_id] = stored
    return stored


def update_offer(offer):
    stored = offers.get(key_id(offer))
    if stored is None:
        return None
    renew = offer.get("pleaseRenew")
    merge(stored, offer)
    stored.pop("pleaseRenew", None)
    now = timestamp()
    if renew:
        stored["date"] = now
    stored["dateLastUpdated"] = now
    return stored


def delete_offer(offer_id):
    if offers.pop(offer_id, None) is None:
        return False
    for table in (participations, tickets):
        for entity_id in [i for i, e in table.items() if e.get("offer") == offer_id]:
            del table[entity_id]
    return True


def category_matches(code, wanted):
    if wanted == 0:
        return True
    if wanted in (100, 200, 400):  # groups: seeking services, providing services, selling goods
        return code is not None and code // 100 == wanted // 100
    return code == wanted


def search_offers(segments, query):
    """offer/{batchNumber}/{distanceInMiles}/{latitude}/{longitude}/{accountId}/{keyword}/{category}"""
    try:
        batch, distance = int(segments[0]), int(segments[1])
        latitude, longitude = float(segments[2]), float(segments[3])
        searcher_id, keyword, category = int(segments[4]), segments[5], int(segments[6])
        condition = int(query.get("condition") or 0)
        parent_channel = int(query.get("parentChannelId") or 0)
        shared_offer = int(query.get("sharedOfferId") or 0)
    except ValueError:
        raise BadRequest("bad search parameter")
    flag = lambda name: (query.get(name) or "").lower() == "true"
    searcher = accounts.get(searcher_id, {})
    if flag("subscribedToTopic") and searcher:
        searcher.update({"searchKeyword": keyword, "subscribedToKeyword": True})
    if shared_offer:
        found = [offers[shared_offer]] if shared_offer in offers else []
        return {"items": found}
    words = keyword.lower().split()
    wishlist = id_list(searcher.get("wishlist"))
    found = []
    for offer in offers.values():
        miles = miles_between(latitude, longitude, offer.get("latitude") or 0.0,
                              offer.get("longitude") or 0.0)
        text = ((offer.get("name") or "") + " " + (offer.get("description") or "")).lower()
        has_photo = offer.get("hasPhoto") or any(t.get("offer") == key_id(offer)
                                                 for t in tickets.values())
        if (miles > distance or not category_matches(offer.get("category"), category)
                or not all(word in text for word in words)
                or (condition and offer.get("condition") != condition)
                or (parent_channel and offer.get("parentChannel") != parent_channel)
                or (flag("onlyWithPhotos") and not has_photo)
                or (flag("returnWishlist") and key_id(offer) not in wishlist)
                or (offer.get("isUnlisted") and offer.get("creator") != searcher_id)):
            continue
        found.append((miles, -(offer.get("date") or 0), offer))
    found.sort(key=lambda entry: entry[:2])
    items = [offer for _, _, offer in found]
    result = {"items": items[batch * BATCH_SIZE:(batch + 1) * BATCH_SIZE]}
    if (batch + 1) * BATCH_SIZE < len(items):
        result["nextPageToken"] = str(batch + 1)
    return result


# ---- participations ----

def upsert_participation(participation):
    if participation.get("offer") is None or participation.get("account") is None:
        raise BadRequest("a participation needs offer and account")
    for stored in participations.values():
        if (stored["offer"], stored["account"]) == (participation["offer"],
                                                    participation["account"]):
            return merge(stored, participation)
    participation_id = new_id()
    stored = merge({"key": make_key("ParticipationMap", participation_id)}, participation)
    stored.setdefault("date", timestamp())
    participations[participation_id] = stored
    return stored


# ---- tickets (photos) ----

def insert_ticket(ticket, offer_id):
    ticket_id = new_id()
    stored = merge({"key": make_key("Ticket", ticket_id), "offer": offer_id}, ticket)
    stored.setdefault("date", timestamp())
    tickets[ticket_id] = stored
    return stored


def offer_tickets(query, with_images):
    try:
        offer_id = int(query["offerId"])
    except (KeyError, ValueError):
        raise BadRequest("offerId is required")
    found = sorted((t for t in tickets.values() if t.get("offer") == offer_id), key=key_id)
    if not with_images:
        found = [{k: v for k, v in t.items() if k != "image"} for t in found]
    return page(found, query)


# ---- Google user info ----

def token_email(token):
    """The e-mail inside a sign-in stand-in token: "stub." + base64url(e-mail), no padding."""
    if not token or not token.startswith("stub."):
        return None
    data = token[5:]
    try:
        email = base64.urlsafe_b64decode(data + "=" * (-len(data) % 4)).decode("utf-8")
    except ValueError:
        return None
    return email if "@" in email else None


def user_info(email, token, host):
    account = find_account_by_name(email) or {}
    name = account.get("creatorName") or " ".join(
        part.capitalize() for part in email.split("@")[0].replace("_", ".").split(".") if part)
    digest = hashlib.sha256(email.lower().encode("utf-8")).hexdigest()
    info = {"id": str(int(digest[:15], 16)), "email": email, "name": name, "given_name": name.split(" ")[0],
            "picture": "http://%s/oauth2/picture/%s" % (host, token)}
    info.update((field, account[field]) for field in ("gender", "birthday") if account.get(field))
    return info


def solid_png(email, size=96):
    """A size x size PNG in one colour taken from the e-mail."""
    red, green, blue = hashlib.sha256(email.lower().encode("utf-8")).digest()[:3]
    row = b"\x00" + bytes((red, green, blue)) * size
    chunk = lambda tag, data: (struct.pack(">I", len(data)) + tag + data
                               + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def load_seed(path):
    with open(path, encoding="utf-8") as seed_file:
        seed = from_wire(json.load(seed_file))
    for profile in seed.get("accounts", []):
        upsert_account(profile)
    for offer in seed.get("offers", []):
        creator = find_account_by_name(offer.get("creatorEmail"))
        if creator:
            offer["creator"] = key_id(creator)
        insert_offer(offer)


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request(self.headers.get("X-HTTP-Method-Override", "POST"))

    def do_PUT(self):
        self.handle_request("PUT")

    def do_DELETE(self):
        self.handle_request("DELETE")

    def read_body(self):
        try:
            if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
                body = b""
                while True:
                    size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                    if size == 0:
                        self.rfile.readline()
                        break
                    body += self.rfile.read(size)
                    self.rfile.readline()
            else:
                body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if self.headers.get("Content-Encoding", "").lower() == "gzip":
                body = gzip.decompress(body)
        except (ValueError, OSError, EOFError):
            raise BadRequest("malformed body")
        return body

    def json_body(self):
        try:
            value = json.loads(self.read_body().decode("utf-8"))
        except ValueError:
            raise BadRequest("malformed JSON body")
        if not isinstance(value, dict):
            raise BadRequest("the body must be a JSON object")
        return from_wire(value)

    def reply(self, status, body=None, content_type="application/json; charset=UTF-8"):
        if isinstance(body, (dict, list)):
            body = json.dumps(to_wire(body)).encode("utf-8")
        elif isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body is not None:
            self.wfile.write(body)

    def handle_request(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        try:
            with lock:
                if failing(method, path):
                    self.read_body()
                    answer = (503, {"error": {"code": 503, "message": "Service Unavailable"}})
                else:
                    answer = self.route(method, path, query)
        except BadRequest as problem:
            answer = (400, {"error": {"code": 400, "message": str(problem)}})
        if answer is None:
            answer = (404, {"error": {"code": 404, "message": "Not Found"}})
        self.reply(*answer)

    def route(self, method, path, query):
        api = "/_ah/api/"
        if path.startswith(api):
            return self.route_api(method, path[len(api):], query)
        if path == "/send" and method == "POST":
            fields = {k: v[0] for k, v in parse_qs(self.read_body().decode("utf-8", "replace"),
                                                   keep_blank_values=True).items()}
            messages.append(fields)
            return 200, {"success": 1}
        if path == "/send" and method == "GET":
            to = query.get("to_reg_id")
            return 200, {"items": [m for m in messages if to is None or m.get("to_reg_id") == to]}
        if path == "/emails" and method == "GET":
            return 200, {"items": emails}
        if path == "/_test/failures" and method == "POST":
            words = self.read_body().decode("utf-8", "replace").split()
            if len(words) != 3 or not words[0].isdigit() or not words[2].startswith("/") \
                    or words[2].startswith("/_test/"):
                raise BadRequest("the body must be a count, a method and a path")
            failures[(words[1], words[2])] = int(words[0])
            return 200, {"failing": int(words[0])}
        if path == "/_test/payment_approval" and method == "POST":
            choice = self.read_body().decode("utf-8", "replace").strip().lower()
            if choice not in ("approve", "decline"):
                raise BadRequest("the body must be approve or decline")
            payments["approve"] = choice == "approve"
            return 200, {"approve": payments["approve"]}
        if path == "/oauth2/v2/userinfo" and method == "GET":
            auth = self.headers.get("Authorization", "")
            token = auth[7:].strip() if auth.startswith("Bearer ") else query.get("access_token")
            email = token_email(token)
            if email is None:
                return 401, {"error": {"code": 401, "message": "Invalid Credentials"}}
            host = self.headers.get("Host") or "localhost:%d" % self.server.server_port
            return 200, user_info(email, token, host)
        if path.startswith("/oauth2/picture/") and method == "GET":
            email = token_email(path[len("/oauth2/picture/"):])
            if email is None:
                return 401, {"error": {"code": 401, "message": "Invalid Credentials"}}
            return 200, solid_png(email), "image/png"
        return None

    def route_api(self, method, path, query):
        segments = [unquote(segment) for segment in path.split("/")]
        service, rest = "/".join(segments[:2]), segments[2:]
        if service == "accountendpoint/v1":
            if rest == ["get_account_by_name"] and method == "GET":
                account = find_account_by_name(query.get("name"))
                return (200, account) if account else None
            if rest == ["account"] and method == "POST":
                return 200, upsert_account(self.json_body())
            if rest == ["account"] and method == "GET":
                return 200, page(offer_participants(query), query)
        if service == "offerendpoint/v1" and rest[:1] == ["offer"]:
            if len(rest) == 1 and method == "POST":
                return 200, insert_offer(self.json_body())
            if len(rest) == 1 and method == "PUT":
                offer = update_offer(self.json_body())
                return (200, offer) if offer else None
            if len(rest) == 2 and method == "DELETE":
                return (204,) if delete_offer(int_segment(rest[1])) else None
            if len(rest) == 8 and method == "GET":
                return 200, search_offers(rest[1:], query)
        if service == "participationmapendpoint/v1":
            if rest == ["participationmap"] and method == "POST":
                return 200, upsert_participation(self.json_body())
            if rest[:1] == ["participationmap"] and len(rest) == 2 and method == "DELETE":
                found = participations.pop(int_segment(rest[1]), None)
                return (204,) if found else None
            if rest == ["listParticipationMap"] and method == "GET":
                account_id = int_segment(query.get("accountId", ""))
                return 200, page([p for p in participations.values()
                                  if p.get("account") == account_id], query)
        if service == "paymentApi/v1" and rest == ["process_payment"] and method == "POST":
            payment = self.json_body()
            if not payment.get("tokenId"):
                raise BadRequest("a payment needs a card token")
            payment["key"] = make_key("Payment", new_id())
            payment["status"] = "SUCCESS" if payments["approve"] else "DECLINED"
            return 200, payment
        if service == "myemailendpoint/v1" and rest == ["sendMyEmail"] and method == "POST":
            email = self.json_body()
            email.setdefault("date", timestamp())
            email["key"] = make_key("EmailMessage", new_id())
            emails.append(email)
            return (204,)
        if service == "ticketendpoint/v1":
            if rest == ["ticket"] and method == "POST":
                return 200, insert_ticket(self.json_body(), int_segment(query.get("offerId", "")))
            if rest[:1] == ["ticket"] and len(rest) == 2 and method == "GET":
                ticket = tickets.get(int_segment(rest[1]))
                return (200, ticket) if ticket else None
            if rest == ["ticket"] and method == "GET":
                return 200, offer_tickets(query, True)
            if rest == ["listIds"] and method == "GET":
                return 200, offer_tickets(query, False)
        return None

    def log_message(self, format, *args):
        sys.stderr.write("backend: %s\n" % (format % args))


def int_segment(text):
    try:
        return int(text)
    except ValueError:
        raise BadRequest("not a number: %r" % text)


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    if len(sys.argv) == 3:
        load_seed(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    sys.stderr.write("backend: listening on http://localhost:%d\n" % server.server_port)
    server.serve_forever()


if __name__ == "__main__":
    main()
