#!/usr/bin/env python3
"""Stand-in for the thermostat on the other end of the serial port.

It opens a pseudo-terminal, links it at the path given on the command line (e.g. /dev/ttyV0,
which jSerialComm lists as a port) and answers the frames that DefaultSerialHandler and
MainVM.doOtaInner send: AA 5A, the whole frame length in 4 bytes big-endian, the command,
the payload and CRC-16/CCITT (init 0, poly 0x1021) over all but the last two bytes.
Its parameters and their defaults come from the program's own model file (files/default.json).
Each frame it gets and each answer is logged on standard output.

    python3 stubs/device/thermostat.py /dev/ttyV0 [--model path/to/default.json]
"""
import argparse
import json
import os
import pty
import select
import signal
import sys
import tty

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_MODEL = os.path.join(HERE, "../../src/main/resources/composeResources/"
                             "bravolia.shared.generated.resources/files/default.json")
GROUPS = ["fCommonParameters", "cConfigurationParameters", "dDefrostControlParameters",
          "aAlarmConfigurationParameters"]


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) & 0xFFFF if crc & 0x8000 else (crc << 1) & 0xFFFF
    return crc


def frame(cmd, payload):
    data = bytearray(b"\xAA\x5A") + (len(payload) + 9).to_bytes(4, "big") + bytes([cmd]) + payload
    return bytes(data + crc16(data).to_bytes(2, "big"))


def encode(item, text):
    """Encodes a display value of the model as DefaultSerialHandler does."""
    kind = item["dataType"]
    if kind == "string":
        return text.encode("ascii")
    if kind == "temperature":
        return int(round(float(text) * 10)).to_bytes(2, "big", signed=True)
    if kind == "int16":
        return int(text).to_bytes(2, "big", signed=True)
    return bytes([int(text) & 0xFF])


class Thermostat:
    def __init__(self, model):
        # (isSystem, address) -> model item
        self.items = {}
        for group in GROUPS:
            for item in model[group]["parameters"]:
                self.items[(0, item["address"])] = item
        for item in model["sSystemInfo"]["parameters"]:
            self.items[(1, item["address"])] = item
        self.values = {}
        self.state = {}
        self.factory_reset()
        self.ota = None

    def factory_reset(self):
        self.values = {key: encode(item, item["defaultValue"]) for key, item in self.items.items()}

    def handle(self, cmd, payload):
        if cmd == 0:
            return frame(1, self.query(payload))
        if cmd == 2:
            return frame(3, self.set(payload))
        if cmd == 4:
            return frame(5, bytes([self.control(payload[0], payload[1])]))
        if cmd == 6:
            return frame(7, bytes([self.upgrade(payload)]))
        return None

    def query(self, payload):
        flag = 1 if payload[0] else 0
        count = int.from_bytes(payload[1:3], "big")
        out = bytearray([payload[0]])
        for address in payload[3:3 + count]:
            value = self.values.get((flag, address))
            if value is None:
                out += (2).to_bytes(2, "big") + bytes([address, 1])
            else:
                out += (len(value) + 2).to_bytes(2, "big") + bytes([address, 0]) + value
        return bytes(out)

    def set(self, payload):
        flag = 1 if payload[0] else 0
        status = 0
        i = 1
        while i + 3 <= len(payload):
            length = int.from_bytes(payload[i:i + 2], "big")
            address = payload[i + 2]
            value = payload[i + 3:i + 2 + length]
            i += 2 + length
            if (flag, address) in self.values:
                self.values[(flag, address)] = bytes(value)
                print(f"  设置 {self.items[(flag, address)]['code']} = {value.hex(' ')}")
            else:
                status = 1
        return bytes([payload[0], status])

    def control(self, cid, value):
        names = {0: "电源", 1: "照明", 2: "强制除霜", 8: "锁机"}
        if cid in names:
            self.state[names[cid]] = value
            print(f"  控制 {names[cid]} = {value}")
            return 0
        if cid == 7:
            self.factory_reset()
            print("  恢复出厂设置")
            return 0
        if cid == 4:
            self.ota = {"size": None, "image": bytearray()}
            print("  进入升级")
            return 0
        return 1

    def upgrade(self, payload):
        if self.ota is None:
            return 1
        status = payload[0]
        if status == 0:
            self.ota["size"] = int.from_bytes(payload[1:3], "big")
            return 0
        if status == 1:
            offset = int.from_bytes(payload[1:3], "big")
            if offset != len(self.ota["image"]) & 0xFFFF:
                return 1
            self.ota["image"] += payload[3:]
            return 0
        if status == 2:
            image, self.ota = self.ota, None
            received = len(image["image"])
            print(f"  升级结束 收到 {received} 字节 crc {crc16(image['image']):04X}")
            return 0 if image["size"] is not None and received & 0xFFFF == image["size"] else 1
        return 1


def serve(master, device):
    buffer = bytearray()
    while True:
        ready, _, _ = select.select([master], [], [], 0.5)
        if not ready:
            continue
        buffer += os.read(master, 4096)
        while True:
            start = buffer.find(b"\xAA\x5A")
            if start < 0:
                buffer.clear()
                break
            del buffer[:start]
            if len(buffer) < 7:
                break
            length = int.from_bytes(buffer[2:6], "big")
            if length < 9:
                del buffer[:2]
                continue
            if len(buffer) < length:
                break
            data, buffer[:] = bytes(buffer[:length]), buffer[length:]
            print(f"收 {data.hex(' ').upper()}", flush=True)
            if crc16(data[:-2]) != int.from_bytes(data[-2:], "big"):
                print("  CRC 错误", flush=True)
                continue
            answer = device.handle(data[6], data[7:-2])
            if answer:
                os.write(master, answer)
                print(f"发 {answer.hex(' ').upper()}", flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("link", help="path of the port, e.g. /dev/ttyV0")
    parser.add_argument("--model", default=DEFAULT_MODEL)
    args = parser.parse_args()
    with open(args.model, encoding="utf-8") as f:
        device = Thermostat(json.load(f))
    master, slave = pty.openpty()
    # The slave stays open here, so the port keeps working while the program closes and reopens it.
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)

    def stop(*_):
        os.remove(args.link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"温控器模拟已就绪: {args.link} -> {os.ttyname(slave)}", flush=True)
    serve(master, device)


if __name__ == "__main__":
    main()
