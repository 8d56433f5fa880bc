#!/usr/bin/env python3
"""Stand-in for the panel server that the app talks to (not part of this project).

A small working replacement for running the app here: POST /api/<action> with a JSON body,
JSON replies, {"error": "..."} on failure. Plans, payment methods, coupons, earlier orders and
servers come from panel.json beside this file; new orders live in memory while it runs.
bKash is a payment service and is not rebuilt: pay_bkash only hands back a checkout link and
never marks anything paid. A server with port 0 in the data file is given this stub's own
address, so the app's ping bars time a real TCP connect.

    python3 stubs/panel.py [port]      (default 8080, on 127.0.0.1)
"""
import json
import os
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ORDERS = list(DATA["orders"])
LOCK = threading.Lock()
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080


class Refused(Exception):
    pass


def plan_of(body):
    plan = next((p for p in DATA["plans"] if p["id"] == body.get("plan_id")), None)
    if plan is None:
        raise Refused("This plan is no longer available.")
    return plan


def price_of(plan, coupon):
    """The plan's price less the coupon's discount (never below zero)."""
    if not coupon:
        return plan["price"]
    off = DATA["coupons"].get(coupon.strip().upper())
    if off is None:
        raise Refused("This coupon code is not valid.")
    return max(0, plan["price"] - off)


def plans(body):
    return {k: DATA[k] for k in ("plans", "free", "methods", "bkash")}


def coupon_check(body):
    return {"price": price_of(plan_of(body), body.get("code", ""))}


def order_create(body):
    plan = plan_of(body)
    method = next((m for m in DATA["methods"] if m["id"] == body.get("method_id")), None)
    if method is None:
        raise Refused("This payment method is not available.")
    if not body.get("sender") or not body.get("trx_id"):
        raise Refused("Enter the number and transaction ID.")
    order = {"plan_name": plan["name"], "status": "pending",
             "amount": price_of(plan, body.get("coupon", "")), "method_name": method["name"],
             "trx_id": body["trx_id"], "created": datetime.now().strftime("%Y-%m-%d %H:%M"),
             "note": ""}
    with LOCK:
        ORDERS.append(order)
    return {"ok": True}


def orders(body):
    with LOCK:
        return {"orders": ORDERS[::-1]}


def pay_bkash(body):
    amount = price_of(plan_of(body), body.get("coupon", ""))
    return {"url": f"https://localhost:{PORT}/bkash/checkout?plan={body['plan_id']}&amount={amount}"}


def servers(body):
    return {"servers": [dict(s, port=s["port"] or PORT) for s in DATA["servers"]]}


ACTIONS = {f.__name__: f for f in (plans, coupon_check, order_create, orders, pay_bkash, servers)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        action = self.path.removeprefix("/api/")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if action not in ACTIONS:
                raise Refused("Unknown request.")
            status, reply = 200, ACTIONS[action](body)
        except Refused as e:
            status, reply = 400, {"error": str(e)}
        except ValueError:
            status, reply = 400, {"error": "The request was not valid JSON."}
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    print(f"panel stand-in on http://localhost:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
