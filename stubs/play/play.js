// Stand-in for the play service's script: LocalProxyServer runs play(infoUrl, index) through JSUtil.
// One kind of answer for each index: 0 a playlist, 1 an mp4 address, 2 {m3u8, urls}, 3 {ffconcat, urls};
// any other index none (an empty string), which sends the proxy to the service's force=true answer.
function play(infoUrl, index) {
    var segments = [infoUrl + 'seg0.ts', infoUrl + 'seg1.ts'];
    var urls = segments.map(function (url) { return {url: url}; });
    var m3u8 = '#EXTM3U\n#EXT-X-TARGETDURATION:10\n';
    var ffconcat = 'ffconcat version 1.0\n';
    for (var i = 0; i < segments.length; i++) {
        m3u8 += '#EXTINF:10,\n' + segments[i] + '\n';
        ffconcat += 'file ' + segments[i] + '\n';
    }
    m3u8 += '#EXT-X-ENDLIST\n';
    if (index == 0) return m3u8;
    if (index == 1) return 'mp4#' + infoUrl + 'movie.mp4';
    if (index == 2) return {m3u8: m3u8, urls: urls};
    if (index == 3) return {ffconcat: ffconcat, urls: urls};
    return '';
}
