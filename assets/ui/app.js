/*
 * The page's shared part: polls state every 2 s, posts commands to act as JSON, and shows the
 * usage notice, the peer, the settings form, errors and quit. role.js adds the role's own part to
 * App.parts, which render calls with each new state.
 */
'use strict';

const App = {
  state: null,
  parts: [],
  actError: '',
  offline: false,
  noticeAgain: false,
  stopped: false,
  settingsShown: '',

  $(id) { return document.getElementById(id); },

  time(millis) { return millis ? new Date(millis).toLocaleString('zh-CN', { hour12: false }) : '—'; },

  duration(seconds) {
    const minutes = Math.floor((seconds || 0) / 60);
    return minutes >= 60 ? Math.floor(minutes / 60) + ' 小时 ' + (minutes % 60) + ' 分' : minutes + ' 分';
  },

  /** Posts one command; a refusal or an error reply is shown, a success polls at once. */
  async act(command) {
    let reply;
    try {
      const response = await fetch('act', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(command) });
      reply = response.ok ? await response.json() : { ok: false, error: '请求被拒绝（' + response.status + '）' };
    } catch (error) {
      reply = { ok: false, error: '无法连接照护程序' };
    }
    App.actError = reply.ok ? '' : (reply.error || '操作失败');
    if (reply.ok && !App.stopped) await App.poll(); else App.render();
    return reply;
  },

  async poll() {
    if (App.stopped) return;
    try {
      const response = await fetch('state', { cache: 'no-store' });
      if (!response.ok) throw new Error(String(response.status));
      App.state = await response.json();
      App.offline = false;
    } catch (error) {
      App.offline = true;
    }
    App.render();
  },

  render() {
    const state = App.state;
    const errors = [App.offline ? '与照护程序的连接已断开' : '', App.actError, state ? state.error : ''].filter(Boolean);
    App.$('error').hidden = errors.length === 0;
    App.$('error').textContent = errors.join('；');
    if (!state) return;
    const notice = !state.settings.notice || App.noticeAgain;
    App.$('notice').hidden = !notice;
    App.$('main').hidden = notice;
    App.renderPeer(state);
    App.renderSettings(state.settings);
    for (const part of App.parts) part(state);
  },

  renderPeer(state) {
    const peer = state.peer, remote = peer.remote || {};
    const link = peer.online ? '在线' : !peer.configured ? '未配对' : peer.bound ? '离线' : '等待被照护端连接';
    App.$('link').textContent = link;
    App.$('link').classList.toggle('on', peer.online);
    App.$('online').textContent = link;
    App.$('remote').textContent = remote.name ? '设备：' + remote.name : '';
    App.$('remoteInfo').textContent = peer.configured
      ? '电量：' + (remote.battery >= 0 ? remote.battery + '%' + (remote.charging ? '（充电中）' : '') : '未知')
        + ' · 聆听时长：' + App.duration(state.usage.seconds) + ' · 最近联系：' + App.time(peer.last)
      : '尚未与被照护端配对。';
    App.$('problem').hidden = !peer.problem;
    App.$('problem').textContent = peer.problem;
    const codes = peer.listening ? peer.codes : [];
    App.$('codes').hidden = codes.length === 0;
    if (App.$('codeList').dataset.shown !== codes.join('\n')) {
      App.$('codeList').replaceChildren(...codes.map(code => Object.assign(document.createElement('li'), { textContent: code })));
      App.$('codeList').dataset.shown = codes.join('\n');
    }
    App.$('receive').disabled = peer.listening;
    App.$('receive').textContent = peer.listening ? '配对已开启' : '开启配对';
    App.$('unlink').hidden = !peer.configured;
  },

  /** Fills the form from state when the settings changed and the user is not typing in it. */
  renderSettings(settings) {
    const form = App.$('settings'), shown = JSON.stringify([settings.device, settings.handler, settings.sound]);
    if (shown === App.settingsShown || form.contains(document.activeElement)) return;
    form.device.value = settings.device;
    form.handler.value = settings.handler;
    form.sound.checked = settings.sound;
    App.settingsShown = shown;
  },
};

App.$('accept').addEventListener('click', async () => {
  if ((await App.act({ op: 'notice' })).ok) { App.noticeAgain = false; App.render(); }
});
App.$('notices').addEventListener('click', () => { App.noticeAgain = true; App.render(); });
App.$('receive').addEventListener('click', () => App.act({ op: 'receive' }));
App.$('unlink').addEventListener('click', () => {
  if (confirm('解除配对后，被照护端需要重新输入配对码。确定解除？')) App.act({ op: 'unlink' });
});
App.$('settings').addEventListener('submit', async event => {
  event.preventDefault();
  const form = event.target;
  if ((await App.act({ op: 'settings', device: form.device.value, handler: form.handler.value, sound: form.sound.checked })).ok) {
    App.settingsShown = '';
    document.activeElement.blur();
    App.render();
  }
});
App.$('reset').addEventListener('click', () => {
  if (confirm('重置将删除全部记录、设置和配对，且无法恢复。确定重置？')) App.act({ op: 'reset' });
});
App.$('quit').addEventListener('click', async () => {
  if (!confirm('退出后将不再接收提醒。确定退出？')) return;
  App.stopped = true;
  if ((await App.act({ op: 'quit' })).ok) document.body.replaceChildren(Object.assign(document.createElement('p'), { textContent: '照护程序已退出，可以关闭此页面。' }));
  else App.stopped = false;
});

// Starts once role.js has added its part.
document.addEventListener('DOMContentLoaded', () => { App.poll(); setInterval(App.poll, 2000); });
