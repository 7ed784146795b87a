/*
 * Holds the JavaScript prelude evaluated inside the script engine. It removes the host bridges
 * __emit, __utility, __http and __sleep from the global object and keeps them in closure. It then
 * builds a no-op console, timers on top of sleep, and btoa/atob, buffer and crypto helpers that
 * all go through one JSON-encoded utility call, and it exposes lx. A script registers its handler
 * with lx.on('request'). __request, given an id and payload, runs that handler and emits a result
 * message with the same id holding the value or the error text.
 */
package io.github.gartarix.tingyu.lx

/** 宿主侧注入到引擎内的小段 JS 垫片：提供运行时需要的环境 API（定时器、控制台、
 *  utility/http/sleep 桥），并实现 lx.request。 */
internal object LxBootstrap {
    /**
     * Timers keep callbacks in one map keyed by a shared counter; a timeout fires only if its id
     * is still present, so clearTimeout just deletes it, and delays are clamped to 0..15000 ms, so
     * setTimeout(fn, 20000) fires after 15000. setInterval re-arms a fresh timeout after each run
     * and stores a stop function flagged isInterval under its own id. Utility replies are JSON
     * with either error, thrown here, or value. lx.request without a callback returns the parsed
     * response promise; with one it calls callback(null, response, response.body), or passes a
     * rejection wrapped as an Error.
     */
    const val SHIM: String = """
(() => {
  const emit = globalThis.__emit; delete globalThis.__emit;
  const utility = globalThis.__utility; delete globalThis.__utility;
  const http = globalThis.__http; delete globalThis.__http;
  const sleep = globalThis.__sleep; delete globalThis.__sleep;
  const callbacks = new Map();
  let serial = 0;
  let handler = null;
  const nextId = () => ++serial;
  const callUtility = (op, ...args) => {
    const raw = utility(JSON.stringify({ op, args }));
    const parsed = JSON.parse(raw);
    if (parsed.error) throw Error(parsed.error);
    return parsed.value;
  };
  const encode = value => Array.from(value || []);
  globalThis.console = { log(){}, warn(){}, error(){}, info(){}, debug(){}, trace(){} };
  globalThis.setTimeout = (fn, ms, ...args) => {
    const id = nextId();
    callbacks.set(id, () => fn(...args));
    const delay = Math.max(0, Math.min(15000, Number(ms) || 0));
    sleep(delay).then(() => {
      const callback = callbacks.get(id);
      if (!callback) return;
      callbacks.delete(id);
      callback();
    }, () => {});
    return id;
  };
  globalThis.clearTimeout = id => { callbacks.delete(id); };
  globalThis.setInterval = (fn, ms) => {
    let stopped = false;
    const tick = () => globalThis.setTimeout(() => { if (!stopped) { fn(); tick(); } }, ms || 10);
    tick();
    const id = nextId();
    callbacks.set(id, Object.assign(() => { stopped = true; }, { isInterval: true }));
    return id;
  };
  globalThis.clearInterval = id => {
    const stop = callbacks.get(id);
    if (stop) { if (stop.isInterval) stop(); callbacks.delete(id); }
  };
  globalThis.btoa = value => callUtility('btoa', String(value));
  globalThis.atob = value => callUtility('atob', String(value));
  const buffer = {
    from: (data, format='utf8') => new Uint8Array(callUtility('buffer', data, format)),
    bufToString: (data, format='utf8') => callUtility('string', encode(data), format),
  };
  globalThis.lx = {
    version: '2.0.0',
    env: 'mobile',
    currentScriptInfo: {},
    EVENT_NAMES: { request: 'request', inited: 'inited', updateAlert: 'updateAlert' },
    on: (name, fn) => { if (name === 'request') handler = fn; },
    send: (name, data) => { emit(JSON.stringify({ kind: name, data })); return Promise.resolve(); },
    request: (url, options, callback) => {
      if (typeof options === 'function') { callback = options; options = {}; }
      // options 必须序列化成 JSON 文本再交给宿主：QuickJS 绑定把 JS 对象交给 Kotlin 时
      // 用的是它自己的 JsObject，直接传对象会让宿主认不出 method/body/headers
      // （曾经的后果：POST 变 GET、请求体消失 → 服务端 Cannot GET）。
      // JSON.stringify 的语义与 WebView 侧把 options 交给 CapacitorHttp 时的桥序列化一致。
      const promise = http(String(url), JSON.stringify(options || {})).then(text => JSON.parse(text));
      if (typeof callback === 'function') {
        promise.then(response => callback(null, response, response && response.body),
          error => callback(error instanceof Error ? error : Error(String(error))));
        return () => {};
      }
      return promise;
    },
    utils: {
      buffer,
      crypto: {
        md5: data => callUtility('md5', data),
        randomBytes: size => new Uint8Array(callUtility('random', size)),
        aesEncrypt: (data, mode, key, iv) => new Uint8Array(callUtility('aes', encode(data), mode, encode(key), encode(iv))),
        rsaEncrypt: () => { throw Error('此版本不支持 RSA 工具，请使用兼容移动端的音源'); },
      },
    },
  };
  globalThis.__request = data => Promise.resolve()
    .then(() => {
      if (!handler) throw Error('音源未注册请求处理器');
      return handler(data.payload);
    })
    .then(value => emit(JSON.stringify({ kind: 'result', id: data.id, value })),
      error => emit(JSON.stringify({ kind: 'result', id: data.id, error: String((error && error.message) || error) })));
})();
"""
}
