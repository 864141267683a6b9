/*
 * The caregiver's own part of the page: the records with a review form each, the observe form,
 * clear, export, and the Chinese labels of the event kinds (Core.KINDS and Core.OBSERVATIONS).
 */
'use strict';

const Care = {
  kinds: { drink: '想喝水', toilet: '想上厕所', help: '需要帮忙', find: '想找照护者', discomfort: '身体不舒服',
    cry: '疑似哭声', laugh: '疑似笑声', shout: '疑似喊声', sos: '主动求助' },
  observations: { drank: '已喝水', usedToilet: '已如厕', restBegin: '开始休息', restEnd: '结束休息',
    quiet: '安静', walk: '散步', run: '跑动', active: '活跃' },
  statuses: { new: '待处理', seen: '已查看', done: '已处理', false: '误报' },
  sources: { button: '按钮求助', mic: '声音识别', observe: '照护者观察', demo: '样例' },
  rows: new Map(),

  label(kind) { return Care.kinds[kind] || Care.observations[kind] || kind; },

  element(tag, text, className) {
    const node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    if (className) node.className = className;
    return node;
  },

  select(name, labels, chosen) {
    const select = Care.element('select');
    select.name = name;
    for (const [value, text] of Object.entries(labels)) select.add(new Option(text, value, false, value === chosen));
    return select;
  },

  field(label, control) {
    const wrap = Care.element('label', label + ' ');
    wrap.append(control);
    return wrap;
  },

  input(name, value, max) {
    const input = Care.element('input');
    Object.assign(input, { name, value, maxLength: max });
    return input;
  },

  /** One record: what happened, its review state, a review form and delete. */
  row(event, handler) {
    const item = Care.element('li');
    item.append(Care.element('div', App.time(event.at) + ' · ' + Care.label(event.kind) + ' · '
      + (Care.sources[event.source] || event.source) + (event.device ? ' · ' + event.device : ''), 'head'));
    const status = Care.element('span', Care.statuses[event.status] || event.status, 'status-' + event.status);
    const line = Care.element('div');
    line.append('状态：', status, ' · 处理人：' + (event.handler || '—') + (event.note ? ' · 备注：' + event.note : ''));
    item.append(line);
    const details = Care.element('details'), form = Care.element('form');
    details.append(Care.element('summary', '审核'), form);
    form.append(Care.field('状态', Care.select('status', Care.statuses, event.status)),
      Care.field('类别', Care.select('kind', { ...Care.kinds, ...Care.observations }, event.kind)),
      Care.field('处理人', Care.input('handler', event.handler || handler, 32)),
      Care.field('备注', Care.input('note', event.note, 200)), Care.element('button', '保存审核'));
    form.addEventListener('submit', submit => {
      submit.preventDefault();
      App.act({ op: 'review', id: event.id, source: event.source, status: form.status.value, kind: form.kind.value,
        handler: form.handler.value, note: form.note.value, expected: event.stamp });
    });
    const remove = Care.element('button', '删除');
    remove.type = 'button';
    remove.addEventListener('click', () => { if (confirm('删除这条记录？')) App.act({ op: 'delete', id: event.id }); });
    details.append(remove);
    item.append(details);
    return item;
  },

  /** Keeps the rows of unchanged records, so an open review form survives the next poll. */
  render(state) {
    const list = App.$('events'), seen = new Set();
    App.$('empty').hidden = state.events.length > 0;
    state.events.forEach((event, index) => {
      seen.add(event.id);
      let kept = Care.rows.get(event.id);
      if (!kept || kept.stamp !== event.stamp) {
        const item = Care.row(event, state.settings.handler);
        if (kept) kept.item.replaceWith(item);
        Care.rows.set(event.id, kept = { stamp: event.stamp, item });
      }
      if (list.children[index] !== kept.item) list.insertBefore(kept.item, list.children[index] || null);
    });
    for (const [id, kept] of Care.rows) if (!seen.has(id)) { kept.item.remove(); Care.rows.delete(id); }
    const observe = App.$('observe');
    if (!observe.handler.value && document.activeElement !== observe.handler) observe.handler.value = state.settings.handler;
  },
};

for (const [value, text] of Object.entries(Care.observations)) App.$('observeKind').add(new Option(text, value));
App.$('observe').addEventListener('submit', async event => {
  event.preventDefault();
  const form = event.target;
  if ((await App.act({ op: 'observe', kind: form.kind.value, handler: form.handler.value, note: form.note.value })).ok) form.note.value = '';
});
App.$('clear').addEventListener('click', () => {
  if (confirm('清空后全部记录将被删除，且无法恢复。确定清空？')) App.act({ op: 'clear' });
});
App.$('export').addEventListener('click', () => {
  const events = App.state ? App.state.events : [];
  const blob = new Blob([JSON.stringify({ exported: new Date().toISOString(), events }, null, 2)], { type: 'application/json' });
  const link = Object.assign(document.createElement('a'), { href: URL.createObjectURL(blob), download: '照护记录-' + new Date().toISOString().slice(0, 10) + '.json' });
  document.body.append(link);
  link.click();
  link.remove();
  setTimeout(() => URL.revokeObjectURL(link.href), 1000);
});
App.parts.push(Care.render);
