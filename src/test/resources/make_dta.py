# Writes the test .dta files with Debian's python3-pandas: /usr/bin/python3 make_dta.py
import pandas as pd

df = pd.DataFrame({
    'id': pd.Series([1, 2, -3], dtype='int32'),
    'x': [1.5, None, -2.25],
    'name': ['alpha', 'beta', ''],
    'colour': pd.Categorical(['red', 'green', 'red'], categories=['red', 'green']),
    'size': pd.Categorical(['small', 'large', 'large'], categories=['small', 'large']),
    'd': pd.to_datetime(['2000-01-02', '1959-12-31', None]),
    't': pd.to_datetime(['2000-01-02 03:04:05', '1960-01-01 00:00:01', None]),
})
labels = {'id': 'Identifier', 'x': 'A number', 'colour': 'Colour of it', 't': 'When'}
for frame, version, byteorder, name in [(df, 114, '<', 'stata114'), (df.iloc[:0].astype({'colour': 'int8', 'size': 'int8'}), 114, '<', 'empty114'), (df, 117, '<', 'stata117'),
                                        (df, 118, '<', 'stata118lsf'), (df, 118, '>', 'stata118msf')]:
    frame.to_stata(name + '.dta', version=version, byteorder=byteorder, write_index=False, data_label='Test data',
                   variable_labels=labels, convert_dates={'d': 'td', 't': 'tc'})

dates = pd.DataFrame({'d': pd.to_datetime(['2024-07-01', '2024-01-15']),
                      't': pd.to_datetime(['2024-07-01 12:00:00', '2024-01-15 12:00:00'])})
dates.to_stata('dates114.dta', version=114, write_index=False, convert_dates={'d': 'td', 't': 'tc'})
