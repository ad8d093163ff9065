#!/usr/bin/env python3
"""A stand-in for the licence and payment server that LicenseApi calls, for trying the app here; it
is not that server. Run: python3 stubs/license_server.py PORT (it listens on 127.0.0.1 only).
It never approves a licence: a device with a payment request is PENDING, any other is shown the form."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PLANS = [{"months": 1, "amount": 10000, "label": "1개월 10000원"}, {"months": 3, "amount": 27000, "label": "3개월 27000원"}]
PENDING = {}  # device_id -> the plan of its payment request


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, code=200):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.endswith("/payment_info.php"):
            self.reply({"ok": True, "payment_account_text": "예시은행 000-00-0000 콜백문자", "plans": PLANS})
        elif url.path.endswith("/check_license.php"):
            plan = PENDING.get(parse_qs(url.query).get("device_id", [""])[0])
            license = {"ok": True, "status": "REFUSED", "show_payment_form": plan is None}
            if plan:
                license.update(payment_status="PENDING", plan_months=plan["months"], payment_amount=plan["amount"])
            self.reply(license)
        else:
            self.reply({"ok": False, "status": "NOT_FOUND"}, 404)

    def do_POST(self):
        if not self.path.endswith("/request_payment.php"):
            return self.reply({"ok": False, "status": "NOT_FOUND"}, 404)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        name, device, months = (form.get(key, [""])[0].strip() for key in ("depositor_name", "device_id", "plan_months"))
        plan = next((p for p in PLANS if str(p["months"]) == months), None)
        if not name or plan is None:
            return self.reply({"ok": False, "status": "INVALID_REQUEST", "message": "입금자명과 요금제를 확인해 주세요."}, 400)
        PENDING[device] = plan
        self.reply({"ok": True, "status": "PENDING", "message": "입금 확인 요청을 받았습니다."})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
