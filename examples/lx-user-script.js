/*
 * @name Music stand-in source
 * @description Sample LX user script for runs and tests: answers musicUrl for QQ (tx), NetEase (wy) and Kugou (kg)
 *   tracks from the music stand-in (stubs/server) through its getMusicPlay route. music.standin.test is mapped to
 *   127.0.0.1 by the run's hosts file, and its certificate is in the run's trust store.
 * @version 1.0.0
 */
const BASE = 'https://music.standin.test'
const QUALITYS = ['128k', '320k', 'flac']

lx.on(lx.EVENT_NAMES.request, ({ source, action, info }) => {
  if (action !== 'musicUrl') return Promise.reject(new Error('action not supported: ' + action))
  const id = info.musicInfo.hash && source === 'kg' ? info.musicInfo.hash : info.musicInfo.songmid
  return new Promise((resolve, reject) => {
    lx.request(BASE + '/getMusicPlay/' + encodeURIComponent(id) + '?quality=' + encodeURIComponent(info.type),
      { method: 'GET', timeout: 10000 }, (err, resp, body) => {
        if (err) return reject(err)
        const entry = body && body.data && body.data.playUrl && body.data.playUrl[id]
        if (resp.statusCode !== 200 || !entry || !entry.url) return reject(new Error((entry && entry.error) || 'no url'))
        resolve(entry.url)
      })
  })
})

lx.send(lx.EVENT_NAMES.inited, {
  sources: {
    tx: { name: 'QQ', type: 'music', actions: ['musicUrl'], qualitys: QUALITYS },
    wy: { name: 'NetEase', type: 'music', actions: ['musicUrl'], qualitys: QUALITYS },
    kg: { name: 'Kugou', type: 'music', actions: ['musicUrl'], qualitys: QUALITYS },
  },
})
