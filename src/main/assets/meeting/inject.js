/*
 * Meeting page script. It runs at document start on the meeting pages, in Android's WebView
 * (messages go out through the waBridge listener) or in the web engine as the content script of
 * the built-in extension (messages go out through the native port "wa"). It tells the app where
 * the page is, and answers the app's commands that it can carry out: page style, a note typed in
 * the chat box, and a reply to every tap so the room never waits on a control it cannot reach.
 */
(function () {
  'use strict';
  if (window.__waCommand) return;

  var port = null;
  try {
    if (typeof browser !== 'undefined' && browser.runtime && browser.runtime.connectNative) {
      port = browser.runtime.connectNative('wa');
      port.onMessage.addListener(function (message) { command(message); });
    }
  } catch (e) {
    port = null;
  }

  /** Sends one message object to the app. */
  function send(message) {
    var text = JSON.stringify(message);
    if (window.waBridge && window.waBridge.postMessage) {
      window.waBridge.postMessage(text);
    } else if (port) {
      port.postMessage(text);
    }
  }

  var style = null;

  /** Puts the app's CSS on the page, replacing what was put before. */
  function css(text) {
    if (!style) {
      style = document.createElement('style');
      (document.head || document.documentElement).appendChild(style);
    }
    style.textContent = text || '';
  }

  /** Writes text into the chat box when one has the focus. */
  function draft(text) {
    var box = document.activeElement;
    if (box && (box.tagName === 'TEXTAREA' || box.tagName === 'INPUT')) {
      box.value = text;
      box.dispatchEvent(new Event('input', { bubbles: true }));
    }
  }

  /** Carries out one command from the app: {"c": name, "v": value, "b": control}. */
  function command(c) {
    if (!c || typeof c !== 'object') return;
    switch (c.c) {
      case 'css':
        css(c.v);
        break;
      case 'draft':
        draft(c.v);
        break;
      case 'tap':
        // This script knows no page's buttons, so every tap is answered as not done.
        send({ k: 'tap', b: c.b, ok: false });
        break;
      default:
        break;
    }
  }

  window.__waCommand = command;

  /** Tells the app which address the page shows. */
  function where() {
    send({ k: 'ui', href: location.href });
  }

  var last = '';
  setInterval(function () {
    if (location.href !== last) {
      last = location.href;
      where();
    }
  }, 1000);
  document.addEventListener('DOMContentLoaded', where);
})();
