/*
 * Renders the contact forms that AutoContactFormWidget lists in window.autoContactFrom and submits
 * each as an Entry. Plain JavaScript with no build step; ContactFormWidget loads it on every page.
 */
(function () {
  'use strict';

  var TEMPLATES = '/apis/form.halo.run/v1alpha1/formtemplates/';
  var ENTRIES = '/apis/api.form.halo.run/v1alpha1/plugins/PluginContactForm/entries';

  function element(tag, className, text) {
    var node = document.createElement(tag);
    node.className = className;
    if (text) {
      node.textContent = text;
    }
    return node;
  }

  // Halo checks a CSRF token on POST when the visitor has its XSRF-TOKEN cookie.
  function headers() {
    var result = { 'Content-Type': 'application/json' };
    var token = document.cookie.match(/(?:^|;\s*)XSRF-TOKEN=([^;]*)/);
    if (token) {
      result['X-XSRF-TOKEN'] = decodeURIComponent(token[1]);
    }
    return result;
  }

  // Resolves to the text to show: a thank-you, or why the server refused the entry.
  function submit(template, entries) {
    var entry = {
      apiVersion: 'form.halo.run/v1alpha1',
      kind: 'Entry',
      metadata: { generateName: 'entry-' },
      spec: {
        formTemplateName: template.metadata.name,
        formTemplateDisplayName: template.spec.displayName,
        entries: entries
      }
    };
    return fetch(ENTRIES, {
      method: 'POST',
      headers: headers(),
      credentials: 'same-origin',
      body: JSON.stringify(entry)
    }).then(function (response) {
      if (response.ok) {
        return '感谢您的提交！';
      }
      return response.json().then(function (problem) {
        return problem.detail || problem.title || response.statusText;
      }, function () {
        return response.statusText;
      });
    }, function () {
      return '提交失败，请稍后再试';
    });
  }

  function renderForm(template) {
    var form = element('form', 'contact-form');
    form.appendChild(element('h3', 'contact-form__title', template.spec.displayName));
    if (template.spec.description) {
      form.appendChild(element('p', 'contact-form__description', template.spec.description));
    }
    var fields = (template.formSchema || []).filter(function (field) {
      return field && field.name;
    });
    fields.forEach(function (field, index) {
      var id = 'contact-form-' + template.metadata.name + '-' + index;
      var label = element('label', 'contact-form__label', field.label || field.name);
      label.htmlFor = id;
      var input = element(field.$formkit === 'textarea' ? 'textarea' : 'input',
        'contact-form__input');
      input.id = id;
      input.name = field.name;
      form.appendChild(label);
      form.appendChild(input);
    });
    var button = element('button', 'contact-form__submit', '提交');
    button.type = 'submit';
    var message = element('p', 'contact-form__message');
    form.appendChild(button);
    form.appendChild(message);

    form.addEventListener('submit', function (event) {
      event.preventDefault();
      button.disabled = true;
      var entries = fields.map(function (field) {
        return { name: field.name, value: form.elements[field.name].value };
      });
      submit(template, entries).then(function (text) {
        message.textContent = text;
        button.disabled = false;
      });
    });
    return form;
  }

  document.addEventListener('DOMContentLoaded', function () {
    (window.autoContactFrom || []).forEach(function (config) {
      fetch(TEMPLATES + encodeURIComponent(config.formId), { credentials: 'same-origin' })
        .then(function (response) {
          if (!response.ok) {
            throw new Error(response.status + ' ' + response.statusText);
          }
          return response.json();
        })
        .then(function (template) {
          document.body.appendChild(renderForm(template));
        })
        .catch(function (error) {
          console.warn('Contact form ' + config.formId + ' could not be loaded:', error);
        });
    });
  });
})();
