// Stand-in replacement of the police API (https://news-api.example and https://police.prilavia.nz)
// for local runs and tests. Node.js 20, built-in modules only. Every answer is computed from
// data.json next to this file. Run through with-api.sh, which makes the certificate and starts it.
// Env: STUB_API_PORT (443), STUB_API_PFX (<repo>/target/stub-api/server.p12), STUB_API_PASSPHRASE (changeit).
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const PAGE_SIZE = 5;
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const pfxFile = process.env.STUB_API_PFX || path.join(__dirname, '..', '..', 'target', 'stub-api', 'server.p12');
const port = Number(process.env.STUB_API_PORT || 443);

// Newest first.
const allNews = data.news.slice().sort((a, b) => Date.parse(b.created) - Date.parse(a.created));

// The real API sends null strings as "null".
const str = (v) => (v == null ? 'null' : String(v));

function newsJson(n) {
  const videos = n.video_data || [];
  const item = {
    id: n.id, type: n.type, type_name: str(data.types[n.type] || n.type), title: n.title,
    created: n.created, summary: n.summary, reading_time: n.reading_time, district: str(n.district),
    thumbnail: str(n.thumbnail), thumbnail_large: str(n.thumbnail_large),
    has_image: !!(n.thumbnail || n.thumbnail_large), has_document: !!n.has_document,
    has_video: videos.length > 0, has_audio: !!n.has_audio,
  };
  if (videos.length) {
    item.video_data = videos.map((v) => ({
      video_url: str(v.video_url), video_direct_link: str(v.video_direct_link),
      video_description: str(v.video_description), preview_image: str(v.preview_image),
    }));
  }
  return item;
}

function page(items, query) {
  const n = parseInt(query.get('page') || '0', 10);
  const p = Number.isNaN(n) || n < 0 ? 0 : n;
  return {
    meta: { pagination: { total_pages: Math.ceil(items.length / PAGE_SIZE) } },
    data: items.slice(p * PAGE_SIZE, (p + 1) * PAGE_SIZE).map(newsJson),
  };
}

function districtsJson() {
  return {
    data: data.districts.map((d) => ({
      id: d.id, name: d.name, description: d.description,
      links: [{ rel: 'news', uri: '/api/v1/news/district/' + d.id }],
    })),
  };
}

// A solid-colour PNG (colour from the name), built by hand: IHDR, one zlib IDAT, IEND.
function crc32(buf) {
  let c = ~0;
  for (const b of buf) {
    c ^= b;
    for (let k = 0; k < 8; k++) c = c & 1 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
  }
  return ~c >>> 0;
}
function chunk(type, body) {
  const td = Buffer.concat([Buffer.from(type, 'latin1'), body]);
  const out = Buffer.alloc(td.length + 8);
  out.writeUInt32BE(body.length, 0);
  td.copy(out, 4);
  out.writeUInt32BE(crc32(td), td.length + 4);
  return out;
}
function png(name, w = 64, h = 48) {
  let hash = 0;
  for (const ch of name) hash = (hash * 31 + ch.charCodeAt(0)) >>> 0;
  const rgb = [hash & 0xff, (hash >> 8) & 0xff, (hash >> 16) & 0xff];
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0);
  ihdr.writeUInt32BE(h, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // RGB
  const row = Buffer.alloc(1 + 3 * w); // filter byte 0, then pixels
  for (let x = 0; x < w; x++) row.set(rgb, 1 + 3 * x);
  const raw = Buffer.concat(new Array(h).fill(row));
  return Buffer.concat([
    Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0)),
  ]);
}

function route(pathname, query) {
  let m;
  if (pathname === '/api/v1/districts') return [200, districtsJson()];
  if (pathname === '/api/v1/emergency-alerts') return [200, { data: data.alerts }];
  if (pathname === '/api/v1/news/all') return [200, page(allNews, query)];
  if (pathname === '/api/v1/news/search') {
    const term = (query.get('term') || '').toLowerCase();
    const hits = allNews.filter((n) => (n.title + '\n' + n.summary).toLowerCase().includes(term));
    return [200, page(hits, query)];
  }
  if ((m = /^\/api\/v1\/news\/district\/([^/]+)$/.exec(pathname))) {
    const d = data.districts.find((x) => String(x.id) === m[1]);
    if (!d) return [404, { error: 'Unknown district ' + m[1] }];
    return [200, page(allNews.filter((n) => n.district === d.name), query)];
  }
  if ((m = /^\/images\/([^/]+)\.png$/.exec(pathname))) return [200, png(m[1])];
  return [404, { error: 'Not found' }];
}

function handle(req, res) {
  // Merge repeated slashes in the path (not in the query), as a web server does.
  const q = req.url.indexOf('?');
  const rawPath = (q < 0 ? req.url : req.url.slice(0, q)).replace(/\/{2,}/g, '/');
  const url = new URL(rawPath + (q < 0 ? '' : req.url.slice(q)), 'https://stub.invalid');
  let [status, body] = req.method === 'GET' || req.method === 'HEAD'
    ? route(url.pathname, url.searchParams)
    : [405, { error: 'Method not allowed' }];
  let type = 'image/png';
  if (!Buffer.isBuffer(body)) {
    body = Buffer.from(JSON.stringify(body));
    type = 'application/json; charset=utf-8';
  }
  console.log(new Date().toISOString(), req.headers.host, req.method, req.url, status);
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': body.length });
  res.end(req.method === 'HEAD' ? undefined : body);
}

const server = https.createServer(
  { pfx: fs.readFileSync(pfxFile), passphrase: process.env.STUB_API_PASSPHRASE || 'changeit' },
  handle,
);
server.listen(port, '127.0.0.1', () => console.log('stub police API listening on 127.0.0.1:' + port));
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
